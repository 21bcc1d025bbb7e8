package app.hiscore;

public class LocalScoreReader {
	public LocalScoreReader(java.io.InputStream in, HiScoreTable table, ResponseListener listener) {
	}

	public void read() {
	}
}
