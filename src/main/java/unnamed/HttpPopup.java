package unnamed;

/**
 * Starts an HTTP request and, when it ends, shows its answer (text, or the connection error)
 * under the title in the help page template, over the given form. The client is busy meanwhile.
 */
public final class HttpPopup {

    /**
     * Set once here; update() shows it as the page title.
     */
    private String title;
    private FormPanel form;
    private HttpRequest request;

    public HttpPopup(String title, FormPanel form, HttpRequest request) {
        this.title = title;
        this.form = form;
        this.request = request;
        request.start();
    }

    /** Returns true once the answer is shown. */
    public boolean update() {
        // State 0 means the request is still running. The client stays busy on every call until it
        // ends.
        if (request.state == 0) {
            GameScreen.instance.setReady(false);
            return false;
        }
        // This default text is kept unless the request is done (state 1), so a failed request
        // (state 2) shows it.
        String text = TextRenderer.getString(23);
        FormPanel answer = new FormPanel(GameScreen.instance, GameScreen.instance);
        try {
            if (request.state == 1) {
                text = new String(request.data, "UTF-8");
            }
            // The title is put in before the text, so any "$tl" inside the text is left as it is.
            String page = ImageLoader.replaceParam(TextRenderer.readText("/xml/helpc.xml"), "$tl", title);
            answer.loadForm(ImageLoader.openStream(ImageLoader.replaceParam(page, "$con", text)), "form");
            form.setSubForm(answer);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The client is made ready even when building the page threw, so it is never left busy.
        GameScreen.instance.setReady(true);
        return true;
    }
}
