/*
 * Holds one label string, which the constructor sets to "Commerce".
 */
package app.landenor.landenor_denki_air_con;

public class CommerceLabel {

    String label;

    public CommerceLabel() {

        this.label = "Commerce";
    }
}
