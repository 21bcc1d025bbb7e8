package app.hiscore;

public class RemoteScoreReader {
	public RemoteScoreReader(java.net.URL url, HiScoreTable table, ResponseListener listener) {
	}

	public void fetch() {
	}
}
