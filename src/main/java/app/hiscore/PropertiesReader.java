package app.hiscore;

public class PropertiesReader {
	public PropertiesReader(java.net.URL url, String app, String version, String market, PlayerProfile profile, java.util.Properties properties, ResponseListener listener) {
	}

	public void fetch() {
	}
}
