/*
 * Holds a FormLayout and a ContainerWrapper and, when run, passes the wrapper to
 * FormLayout.access$14000 for that layout.
 */
package unnamed;

final class DeferredInvoker implements Runnable {

    private ContainerWrapper request;

    private FormLayout owner;

    DeferredInvoker(FormLayout formLayout, ContainerWrapper containerWrapper) {
        this.owner = formLayout;
        this.request = containerWrapper;
    }

    public final void run() {
        FormLayout.access$14000(this.owner, this.request);
    }
}
