package app.landenor.libs;

/**
 * Key names of the user profile fields sent to and read from the server.
 */
public class ApiParams {
    public String latitude = "latitude";
    public String longitude = "longitude";
}
