/*
 * Tests DragonQuestFont: isDefinedCharacter is checked on range ends, symbols and near misses, and
 * convertToFullWidth is checked by joining its results into one string.
 */
package slime.dqfont.editor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * 定義済み文字の表と全角変換の規則
 * 
 */
public class DragonQuestFontTest {
	
	@Test
	public void definedCharactersAreKanaDigitsAndSymbolsOnly() {
		// 各範囲の最初と最後、記号
		String defined = "ぁんァヶ０９\u3000ー゛゜”’￥＝";
		for (int i = 0; i < defined.length(); i++) {
			// The one-character substring is the failure message, so a failed assert names the
			// character.
			assertTrue(defined.substring(i, i + 1), DragonQuestFont.isDefinedCharacter(defined.charAt(i)));
		}
		// 範囲のすぐ外、全角英字（Ｓ・Ｔ・Ｏ・Ｗ・Ｒ以外）、漢字、」、半角、改行
		String undefined = "\u3040\u3094\u30A0\u30F7／，Ａａ漢」1a \n";
		for (int i = 0; i < undefined.length(); i++) {
			assertFalse(undefined.substring(i, i + 1), DragonQuestFont.isDefinedCharacter(undefined.charAt(i)));
		}
	}
	
	@Test
	public void halfWidthConvertsOnlyToDefinedForms() {
		// 半角カナの範囲の最初（｡）と最後（ﾟ）、記号ボタンと同じ形になる記号を含む
		String half = " !\"'\\1S~ｰｱﾝﾞﾟ｡｢ｦｯ";
		StringBuffer converted = new StringBuffer();
		for (int i = 0; i < half.length(); i++) {
			Character c = DragonQuestFont.convertToFullWidth(half.charAt(i));
			// A null result is written as '-', so one comparison checks both converted and
			// unconverted characters, e.g. '~' gives the '-' after Ｓ.
			converted.append(c == null ? '-' : c.charValue());
		}
		assertEquals("\u3000！”’￥１Ｓ-ーアン゛゜。「ヲッ", converted.toString());
		// 全角形が定義されていない文字、変換の対象外の文字
		String none = "a-｣･あ漢\n";
		for (int i = 0; i < none.length(); i++) {
			// Each of these characters must give null.
			assertNull(none.substring(i, i + 1), DragonQuestFont.convertToFullWidth(none.charAt(i)));
		}
	}
	
}
