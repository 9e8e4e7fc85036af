package unnamed;

import java.util.Date;

/**
 * An app the backend promotes, and what is tracked of its use.
 */
public class PromotedApp {

    /**
     * Public fields, set without checks. The second constructor fills only the promotion fields.
     */
    public String title;
    public String appId;
    public String trackingLink;
    public String smallImage;
    public String bigImage;
    public String promoText;
    public String campaignId;

    /**
     * The tracking fields start at 0, and candidateDate starts as null, until their setters are
     * called.
     */
    public int playedSecs;
    public int currentLevel;
    public long lastTimeBooked;
    public int installed;
    /**
     * A null date is written as a NULL candidate_date.
     */
    public Date candidateDate;
    public int maxLevel;
    public int maxLevelTime;
    public int currentLevelTime;

    public PromotedApp() {
    }

    public PromotedApp(String title, String appId, String trackingLink, String smallImage, String bigImage, String promoText, String campaignId) {
        this.title = title;
        this.appId = appId;
        this.trackingLink = trackingLink;
        this.smallImage = smallImage;
        this.bigImage = bigImage;
        this.promoText = promoText;
        this.campaignId = campaignId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public void setPlayedSecs(int playedSecs) {
        this.playedSecs = playedSecs;
    }

    public void setCurrentLevel(int currentLevel) {
        this.currentLevel = currentLevel;
    }

    public void setLastTimeBooked(long lastTimeBooked) {
        this.lastTimeBooked = lastTimeBooked;
    }

    public void setInstalled(int installed) {
        this.installed = installed;
    }

    public void setCandidateDate(Date candidateDate) {
        this.candidateDate = candidateDate;
    }

    public void setMaxLevel(int maxLevel) {
        this.maxLevel = maxLevel;
    }

    public void setMaxLevelTime(int maxLevelTime) {
        this.maxLevelTime = maxLevelTime;
    }

    public void setCurrentLevelTime(int currentLevelTime) {
        this.currentLevelTime = currentLevelTime;
    }
}
