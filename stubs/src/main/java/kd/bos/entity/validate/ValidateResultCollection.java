// Stand-in for the host platform: the messages of every validator of an operation.
package kd.bos.entity.validate;

import java.util.ArrayList;
import java.util.List;

public class ValidateResultCollection {
    private final List<ValidateResult> validateErrors = new ArrayList<>();

    public List<ValidateResult> getValidateErrors() {
        return validateErrors;
    }

    public boolean isSuccess() {
        return validateErrors.stream().flatMap(r -> r.getAllErrorInfo().stream()).noneMatch(i -> i.getLevel().rejects());
    }
}
