/*
 * Loads settings.properties from this class's package on the classpath when constructed, and
 * decodes stored values into colours on request.
 */
package slime.dqfont.editor;

import java.awt.Color;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * 設定ファイル（settings.properties）の値を保持するクラス
 * 
 */
public class Settings {
	
	// 設定ファイル名
	private static final String SETTINGS_FILE = "settings.properties";
	
	// 設定値
	private Properties properties;
	
	/** コンストラクタ */
	public Settings() {
		properties = new Properties();
		try {
			InputStream in = Settings.class.getResourceAsStream(SETTINGS_FILE);
			try {
				properties.load(in);
			} finally {
				in.close();
			}
		} catch (IOException ioe) {
			// A load failure becomes unchecked, so building the settings, and with them the editor
			// window, fails at once.
			throw new IllegalStateException(ioe);
		}
	}
	
	/**
	 * 
	 * 設定値を色として取得する
	 * @param key 設定名
	 * @return 色（#RRGGBB形式の値を変換したもの）
	 * 
	 */
	public Color getSettingAsColor(String key) {
		// Color.decode accepts forms such as "#FF0000", which gives red.
		return Color.decode(properties.getProperty(key));
	}
	
}
