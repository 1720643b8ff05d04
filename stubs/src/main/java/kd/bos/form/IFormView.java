// Stand-in for the host platform: a form as its plug-ins see it.
package kd.bos.form;

public interface IFormView {
}
