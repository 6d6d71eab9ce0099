package unnamed;

/** What a form can be opened on: the canvas (top-level form) or another form (sub-form). */
public interface Navigable {

    /**
     * Shows form over this one. HttpPopup puts its answer page here.
     */
    void setSubForm(FormPanel form);
}
