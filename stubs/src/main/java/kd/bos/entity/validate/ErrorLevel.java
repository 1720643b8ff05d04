// Stand-in for the host platform: how grave a validation message is; Error and FatalError reject the entity.
package kd.bos.entity.validate;

public enum ErrorLevel {
    Warning, Error, FatalError;

    public boolean rejects() {
        return this != Warning;
    }
}
