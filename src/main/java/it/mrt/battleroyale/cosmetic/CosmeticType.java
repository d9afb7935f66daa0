/*
 * Lists the three cosmetic categories, each paired with an Italian label returned by display().
 */
package it.mrt.battleroyale.cosmetic;

public enum CosmeticType {
    TRAIL("Scia glider"),
    KILL("Effetto kill"),
    VICTORY("Effetto vittoria");

    private final String display;

    CosmeticType(String display) {
        this.display = display;
    }

    public String display() {
        return display;
    }
}
