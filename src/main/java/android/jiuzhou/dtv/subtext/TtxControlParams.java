/*
 * Carries one teletext key choice plus a reserved int. The nested enum ties each key constant to
 * an Android key code. That lets a raw key event be turned into a TtxKey by code, or a constant be
 * fetched by its position.
 */
package android.jiuzhou.dtv.subtext;

import android.jiuzhou.dtv.dtvimpl.DtvSystemConfig;
import android.view.KeyEvent;

public class TtxControlParams {
	private TtxKey ttxKey;
	private int nReservedForFutureUse;
	
	public TtxKey getTtxKey() {
		return ttxKey;
	}

	public void setTtxKey(TtxKey ttxKey) {
		this.ttxKey = ttxKey;
	}

	public int getnReservedForFutureUse() {
		return nReservedForFutureUse;
	}

	public void setnReservedForFutureUse(int nReservedForFutureUse) {
		this.nReservedForFutureUse = nReservedForFutureUse;
	}

	/**
	 * Declaration order matters: valueOf(int) indexes by ordinal, and findByMappedKeyValue returns
	 * the first match and falls back to index 0.
	 */
	public static enum TtxKey {
		/**
		 * The -1 code gives the fallback entry a value that the lookup matches only when -1 is
		 * passed in.
		 */
		JZ_TTX_KEY_NO_KEY(-1),
    	JZ_TTX_KEY_UP(KeyEvent.KEYCODE_DPAD_UP),
    	JZ_TTX_KEY_DOWN(KeyEvent.KEYCODE_DPAD_DOWN),
    	JZ_TTX_KEY_LEFT(KeyEvent.KEYCODE_DPAD_LEFT),
    	JZ_TTX_KEY_RIGHT(KeyEvent.KEYCODE_DPAD_RIGHT),
    	JZ_TTX_KEY_N0(KeyEvent.KEYCODE_0),
    	JZ_TTX_KEY_N1(KeyEvent.KEYCODE_1),
    	JZ_TTX_KEY_N2(KeyEvent.KEYCODE_2),
    	JZ_TTX_KEY_N3(KeyEvent.KEYCODE_3),
    	JZ_TTX_KEY_N4(KeyEvent.KEYCODE_4),
    	JZ_TTX_KEY_N5(KeyEvent.KEYCODE_5),
    	JZ_TTX_KEY_N6(KeyEvent.KEYCODE_6),
    	JZ_TTX_KEY_N7(KeyEvent.KEYCODE_7),
    	JZ_TTX_KEY_N8(KeyEvent.KEYCODE_8),
    	JZ_TTX_KEY_N9(KeyEvent.KEYCODE_9),
    	JZ_TTX_KEY_SELECT(KeyEvent.KEYCODE_ENTER),
    	JZ_TTX_KEY_RED(DtvSystemConfig.JZ_KEYCODE_RED),
    	JZ_TTX_KEY_GREEN(DtvSystemConfig.JZ_KEYCODE_GREEN),
    	JZ_TTX_KEY_YELLOW(DtvSystemConfig.JZ_KEYCODE_YELLOW),
    	JZ_TTX_KEY_BLUE(DtvSystemConfig.JZ_KEYCODE_BLUE),
    	JZ_TTX_KEY_Page_UP(KeyEvent.KEYCODE_PAGE_UP),
    	JZ_TTX_KEY_Page_DOWN(KeyEvent.KEYCODE_PAGE_DOWN);
		
		/**
		 * Android key code this constant maps to, set once in the constructor and compared in
		 * findByMappedKeyValue.
		 */
		public int nMappedKeyCodeValue;
		
		TtxKey(int MappedKeyCode) {
			nMappedKeyCodeValue = MappedKeyCode;
		}
		
		/**
		 * Looks up by position rather than by name, for example 0 gives JZ_TTX_KEY_NO_KEY and 21
		 * gives JZ_TTX_KEY_Page_DOWN; with 22 constants, 22 or any negative throws
		 * IndexOutOfBoundsException.
		 */
		public static TtxKey valueOf(int ordinal) {
            if (ordinal < 0 || ordinal >= values().length) {
                throw new IndexOutOfBoundsException("Invalid ordinal");
            }
            return values()[ordinal];
        }
		
		/**
		 * Linear scan in declaration order. For example, KeyEvent.KEYCODE_ENTER returns
		 * JZ_TTX_KEY_SELECT. If two constants shared a code, the earlier one would win.
		 */
		public static TtxKey findByMappedKeyValue(int MappedKeyValue) {
			// Unknown key codes fall back to the first entry (no key)
			for (int index = 0; index < TtxKey.values().length; index++) {
				if (TtxKey.values()[index].getnMappedKeyCodeValue() == MappedKeyValue) {
					return TtxKey.values()[index];
				} 
			}
			return TtxKey.values()[0];
		}
		
		public int getnMappedKeyCodeValue() {
			return this.nMappedKeyCodeValue;
		}
	}
}
