package ui.video;

/**
 * Weights of red and blue in luma for one colour standard; green takes the rest.
 */
public class Luma_Coefficents {

    final String name;
    final double kr;
    final double kb;

    public Luma_Coefficents(String name, double kr, double kb) {
        this.name = name;
        this.kr = kr;
        this.kb = kb;
    }

    @Override
    public String toString() {
        return name.trim();
    }
}
