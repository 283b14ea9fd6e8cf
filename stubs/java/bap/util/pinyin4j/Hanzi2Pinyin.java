package bap.util.pinyin4j;

import net.sourceforge.pinyin4j.PinyinHelper;
import net.sourceforge.pinyin4j.format.HanyuPinyinCaseType;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType;
import net.sourceforge.pinyin4j.format.HanyuPinyinVCharType;
import net.sourceforge.pinyin4j.format.exception.BadHanyuPinyinOutputFormatCombination;

/** Platform stand-in: turns a (Chinese) name into an attribute name through pinyin4j. */
public final class Hanzi2Pinyin {

	private Hanzi2Pinyin() {
	}

	/** "请假流程" gives "qingJiaLiuCheng"; letters and digits are kept, everything else is dropped. */
	public static String getAttributeName(String name) {
		if (name == null) {
			return null;
		}
		HanyuPinyinOutputFormat format = new HanyuPinyinOutputFormat();
		format.setCaseType(HanyuPinyinCaseType.LOWERCASE);
		format.setToneType(HanyuPinyinToneType.WITHOUT_TONE);
		format.setVCharType(HanyuPinyinVCharType.WITH_V);
		StringBuilder sb = new StringBuilder();
		try {
			for (char c : name.toCharArray()) {
				String[] pinyin = PinyinHelper.toHanyuPinyinStringArray(c, format);
				if (pinyin != null && pinyin.length > 0) {
					String word = pinyin[0];
					sb.append(sb.length() == 0 ? word : Character.toUpperCase(word.charAt(0)) + word.substring(1));
				} else if (c < 128 && Character.isLetterOrDigit(c)) {
					sb.append(c);
				}
			}
		} catch (BadHanyuPinyinOutputFormatCombination e) {
			throw new IllegalStateException(e);
		}
		return sb.toString();
	}
}
