/*
 * Pairs each of five encoder modes with a resolution label, and looks modes up by ordinal or by
 * label.
 */
package android.jiuzhou.dtv.avconfig;

public enum VoutDencMode{
    JzVoutDENC_NTSCM("480i"),
    JzVoutDENC_PALBDGHI("576i"),
    /**
     * PALM and PALN share "576i" with PALBDGHI, so findByString("576i") always returns PALBDGHI.
     */
    JzVoutDENC_PALM("576i"),
    JzVoutDENC_PALN("576i"),
    JzVoutDENC_SECAM("SECAM"),
    ;
    
    private final String mStrResolution;    
    private VoutDencMode(String strResolution) {
        this.mStrResolution = strResolution;
    }
    
    public String get_Resolution() {
        return this.mStrResolution;
    }
    
    public static VoutDencMode valueOf(int ordinal) {
      if (ordinal < 0 || ordinal >= values().length) {
          throw new IndexOutOfBoundsException("Invalid ordinal");
      }
      return values()[ordinal];
    }
    
    /**
     * Returns the first label match. An unmatched or null label yields JzVoutDENC_NTSCM, since
     * equals(null) is false.
     */
    public static VoutDencMode findByString(String strResolution) {
        for (int i = 0; i < VoutDencMode.values().length; i++) {
            if (VoutDencMode.values()[i].get_Resolution().equals(strResolution)) {
                return VoutDencMode.values()[i];
            }
        }
        
        //default
        return VoutDencMode.values()[0];
    }
}
