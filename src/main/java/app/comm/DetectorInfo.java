package app.comm;

public final class Notice {

    public float level;

    String title = "";

    String body = "";

    Calibration detail;

    /**
     * Splits at the first newline only. Text without a newline leaves both title and body empty.
     */
    public Notice(String text) {

        String s[] = text.split("\n", 2);

        if (s.length == 2) {
            title = s[0];
            body = s[1];
        }
    }

    public Notice(String title, String body) {

        this.title = title;
        this.body = body;
    }

    public Notice() {
    }

    /**
     * Each call also replaces detail with a new Calibration(0).
     */
    public void setLevel(float level) {
        this.level = level;

        detail = new Calibration(0);
    }

    public String getTitle() {
        return title;
    }

    public String getBody() {
        return body;
    }

}
