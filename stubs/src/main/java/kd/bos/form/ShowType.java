// Stand-in for the platform form show type, written for this project from its call sites.
package kd.bos.form;

public enum ShowType {
    Floating
}
