// Stand-in for the platform form view, written for this project from its call sites.
package kd.bos.form;

public interface IFormView {
    void showForm(FormShowParameter parameter);
}
