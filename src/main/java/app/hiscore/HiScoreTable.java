package app.hiscore;

public class HiScoreTable {
	private String title;
	private String appName;
	private int type;
	private boolean personal;

	private HiScoreTable(String title, String appName, String version, int count, int type) {
		this.title = title;
		this.appName = appName;
		this.type = type;
	}

	public static HiScoreTable createPersonal(String title, String appName, String version, int type) {
		return new HiScoreTable(title, appName, version, 0, type);
	}

	public static HiScoreTable createTop(String title, String appName, String version, int count, int type) {
		return new HiScoreTable(title, appName, version, count, type);
	}

	public static HiScoreTable createRanking(String title, String appName, String version, int count) {
		return new HiScoreTable(title, appName, version, count, -1);
	}

	public void setPersonal(boolean personal) {
		this.personal = personal;
	}

	public boolean isLocal() {
		return personal;
	}

	public int getType() {
		return type;
	}

	public String getAppName() {
		return appName;
	}

	public String getTitle() {
		return title;
	}

	public boolean needsLoad() {
		return false;
	}

	public void clear() {
	}

	public void markEmpty() {
	}

	public int getStatus() {
		return 0;
	}

	public int getCount(int from) {
		return 0;
	}

	public HiScoreEntry[] getEntries(int from, int to) {
		return null;
	}

	public int getTotalEntries() {
		return 0;
	}

	public void setUserScore(int score) {
	}
}
