/*
 * Holds session state in public fields, with no locking or checks: the lists and the map start
 * empty and currentJob, jobState and priceSummary start as fresh objects, so callers can add to
 * them without null checks, while every String starts null. The nested types are inner, not
 * static, classes, so each instance belongs to one SettingsStore and is made with store.new
 * Kind(). The store itself keeps BookingItem and ServiceName lists, a PriceItem map and one each
 * of CurrentJob, JobState and PriceSummary; TechStatusItem, TechInfo, TechDetail and the warranty
 * types are left for callers to build and hold.
 */
package app.landenor.libs;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Session data of the service, booking and warranty screens (AppState.jobLists): the token of the
 * token server, the user id from it, the job lists and the job being booked, and the item types
 * that the service and warranty clients fill from the server's replies.
 */
public class SettingsStore {

    /**
     * Starts null; AccessLoginTest sets it back to null and then expects auto-login to fill it
     * again.
     */
    public String authToken;
    public String userId;

    // Last push notice (MyFirebaseMessagingService): its job id and status.
    public String body;
    public String status;

    /**
     * Both lists are made once with the store, so code that holds a reference sees new jobs only
     * if the list is cleared and refilled, not if the field is assigned a new list.
     */
    public ArrayList<BookingItem> comingJobs = new ArrayList<>();
    public ArrayList<BookingItem> historyJobs = new ArrayList<>();
    public CurrentJob currentJob = new CurrentJob();
    public JobState jobState = new JobState();
    /**
     * A third jobId besides currentJob.jobId and jobState.jobId; nothing here keeps the three
     * equal.
     */
    public String jobId;
    public String jobRef;
    public ArrayList<ServiceName> problems = new ArrayList<>();
    /**
     * The String key is not interpreted here; a second put under the same key replaces the first,
     * so there is at most one PriceItem per key.
     */
    public Map<String, PriceItem> selectedPrices = new HashMap<>();
    public PriceSummary priceSummary = new PriceSummary();

    /**
     * Every field is a String, coordinates included, so callers parse latitude and longitude
     * themselves.
     */
    public class CurrentJob {
        public String id;
        public String jobId;
        public String notifyId;
        public String name;
        public String techId;
        public String serial;
        public String symptom;
        public String appointmentDateTime;
        public String telephone;
        public String latitude;
        public String longitude;
        public String type;
    }

    public class JobState {
        public String jobId;
        public String serviceType;
    }

    /**
     * The items list is created with the summary, so a new summary starts with zero units.
     */
    public class PriceSummary {
        public ArrayList<PriceSummaryItem> items = new ArrayList<>();
    }

    /**
     * Since price starts as "0" and not null, a total that parses each item's price also parses a
     * unit that is still unpriced; a summary holding units priced "0" and "1500" parses to 1500.
     */
    public class PriceSummaryItem {
        public String priceId;
        /** "0" until a price is picked for the unit (the total adds every unit). */
        public String price = "0";
        public String serial;
    }

    /**
     * Each text has both an En and a Th field, filled separately.
     */
    public class TechStatusItem {
        public String nameEn;
        public String nameTh;
        public String updateDatetimeEn;
        public String updateDatetimeTh;
    }

    public class ServiceName {
        public String nameEn;
        public String nameTh;
    }

    public class ServiceType {
        public String nameEn;
        public String nameTh;
        public String typeCode;
    }

    public class PriceItem {
        public String serviceId;
        public String serviceNameEn;
        public String serviceNameTh;
        public String cost;
        public String unit;
    }

    public class BookingItem {
        public String jobId;
        public String techId;
        public String name;
        public String lastName;
        public String telephone;
        public String serial;
        public String symptom;
        public String latitude;
        public String longitude;
        public String radius;
        public String appointmentDate;
        public String appointmentDateEn;
        public String appointmentDateTh;
        public String appointmentTime;
        public String jobTypeEn;
        public String jobTypeTh;
        public String jobStatusEn;
        public String jobStatusTh;
        public String statusCode;
        public String paymentStatus;
        public String serviceCost;
        public String serviceUnit;
        public String cost;
        public String verify;
        public String myTech;
        public String image;
    }

    public class TechInfo {
        public String jobId;
        public String techId;
        public String name;
        public String lastName;
        public String telephone;
        public String address;
        public String district;
        public String province;
        public String postalCode;
        public String latitude;
        public String longitude;
        public String radius;
        public String serial;
        public String symptom;
        public String comment;
        public String appointmentDate;
        public String appointmentDateEn;
        public String appointmentDateTh;
        public String appointmentTime;
        public String jobTypeEn;
        public String jobTypeTh;
        public String jobStatusEn;
        public String jobStatusTh;
        public String statusCode;
        public String paymentStatus;
        public String serviceCost;
        public String serviceUnit;
        public String installList;
        public String installTotal;
        public String installTotalUnit;
        public String problemImg;
        public String profilePicture;
        public String rating;
        public String ratingCount;
        public String verify;
        public String emptyKeyValue;
    }

    public class TechDetail {
        public String name;
        public String lastName;
        public String telephone;
        public String email;
        public String profileImg;
        public String address;
        public String district;
        public String province;
        public String postalCode;
        public String latitude;
        public String longitude;
        public String certification;
        public String approvalDate;
        public String expiryDate;
        public String verify;
        public String rating;
        public String ratingCount;
    }

    /**
     * Unlike the store's own fields, indoor and outdoor start null, so readers check each one
     * before use.
     */
    public class WarrantyResult {
        public WarrantyEntry indoor;
        public WarrantyEntry outdoor;
    }

    public class WarrantyEntry {
        public String serial;
        public String unit;
        public String type;
        public String productionDay;
        public String productModel;
        public String productName;
        public String activeStatus;
        public String activeDate;
        /**
         * Starts null, not empty, until a caller assigns a list.
         */
        public ArrayList<WarrantyDetail> warranties;
    }

    public class WarrantyDetail {
        public String warrantyId;
        public String warrantyTitle;
        public String warrantyDays;
        public String eWarrantyDays;
        public String defaultWarranty;
        public String eWarranty;
        public String allWarrantyDays;
        public String warrantyCategory;
    }
}
