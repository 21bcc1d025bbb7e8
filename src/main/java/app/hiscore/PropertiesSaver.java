package app.hiscore;

public class PropertiesSaver {
	public PropertiesSaver(java.net.URL url, String app, String version, ResponseListener listener) {
	}

	public void save(PlayerProfile profile, java.util.Properties properties) {
	}
}
