package app.landenor.landenor_denki_air_con.devices;

/**
 * One row of the card editor: mode 0 is a saved card, 1 an offered extra and 2 the divider;
 * funcType is the function code (16 to 27, 2 for the divider).
 */
public class CardItem {
    private int mode;
    private int funcType;
    private String label;

    public CardItem(int mode, int funcType, String label) {
        this.mode = mode;
        this.funcType = funcType;
        this.label = label;
    }

    public int getMode() {
        return mode;
    }

    public int getFuncType() {
        return funcType;
    }

    public String getLabel() {
        return label;
    }
}
