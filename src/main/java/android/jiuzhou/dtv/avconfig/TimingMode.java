package android.jiuzhou.dtv.avconfig;

/**
 * The ordinal doubles as the mode index used by valueOf(int), so new modes must go before
 * JZ_TIMING_MODE_COUNT and the order must not change. An empty string means the mode has no
 * resolution name.
 */
public enum TimingMode {
    JZ_TIMING_MODE_480I60000(""),  ///< NTSC   interlaced 60.00Hz
    JZ_TIMING_MODE_480P60000(""),   ///< NTSC   progressive 60.00Hz
    JZ_TIMING_MODE_480I59940(""),   ///< NTSC M interlaced 59.94Hz
    JZ_TIMING_MODE_480P59940(""),   ///< NTSC M progressive 59.94Hz
    JZ_TIMING_MODE_576I50000(""),   ///< PAL    interlaced 50.00Hz
    JZ_TIMING_MODE_576P50000(""),   ///< PAL    progressive 50.00Hz
    JZ_TIMING_MODE_720P60000("1280x720p@60Hz"),   ///< 1280x720  progressive 60.00Hz
    JZ_TIMING_MODE_720P59940(""),   ///< 1280x720  progressive 59.94Hz
    JZ_TIMING_MODE_720P50000("1280x720p@50Hz"),   ///< 1280x720  progressive 50.00Hz
    JZ_TIMING_MODE_1080P60000("1920x1080p@60Hz"), ///< 1920x1080 progressive 60.00Hz
    JZ_TIMING_MODE_1080P59940(""), ///< 1920x1080 progressive 59.94Hz
    /**
     * Unlike the others, this name uses an upper-case "P" ("1920x1080P@50Hz"), and findByString
     * only matches it spelled that way.
     */
    JZ_TIMING_MODE_1080P50000("1920x1080P@50Hz"), ///< 1920x1080 progressive 50.00Hz
    JZ_TIMING_MODE_1080I60000("1920x1080i@60Hz"),  ///< 1920x1080 interlaced 60.00Hz
    JZ_TIMING_MODE_1080I59940(""),  ///< 1920x1080 interlaced 59.94Hz
    JZ_TIMING_MODE_1080I50000("1920x1080i@50Hz"),  ///< 1920x1080 interlaced 50.00Hz
    JZ_TIMING_MODE_1080P30000(""), ///< 1920x1080 progressive 30Hz
    JZ_TIMING_MODE_1080P29970(""), ///< 1920x1080 progressive 29.97Hz
    JZ_TIMING_MODE_1080P25000(""), ///< 1920x1080 progressive 25Hz
    JZ_TIMING_MODE_1080P24000(""), ///< 1920x1080 progressive 24Hz
    JZ_TIMING_MODE_1080P23976(""), ///< 1920x1080 progressive 23.976Hz
    /**
     * COUNT is itself a constant, so valueOf(20) returns COUNT instead of throwing.
     */
    JZ_TIMING_MODE_COUNT(""),      ///< Number of timing modes

    ;
    
    private final String mStrResolution;    
    private TimingMode(String strResolution) {
        this.mStrResolution = strResolution;
    }
    
    public String get_Resolution() {
        return this.mStrResolution;
    }
    
    /**
     * Overloads the built-in valueOf(String); an index outside 0..length-1 throws.
     */
    public static TimingMode valueOf(int ordinal) {
      if (ordinal < 0 || ordinal >= values().length) {
          throw new IndexOutOfBoundsException("Invalid ordinal");
      }
      return values()[ordinal];
    }
    
    /**
     * Returns the first mode whose name matches exactly. A string that matches nothing, and also
     * "", falls back to ordinal 0, so "" gives 480I60000. A null argument never matches.
     */
    public static TimingMode findByString(String strResolution) {
        for (int i = 0; i < TimingMode.values().length; i++) {
            if (TimingMode.values()[i].get_Resolution().equals(strResolution)) {
                return TimingMode.values()[i];
            }
        }
        
        //default
        return TimingMode.values()[0];
    }
}
