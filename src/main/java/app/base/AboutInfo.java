package app.base;

/**
 * What an about box shows for a screen (see BaseActivity.getAboutInfo).
 */
public class AboutInfo {
	public String appName;
	public String companyName;
	public String releaseDate;
	public String website;
	public boolean showCompany = false;
	public boolean showWebsite = false;
	public int iconId;
	public int aboutIconId;
	public int layoutId;
	public int aboutLayoutId;
	public int noticeLayoutId;
}
