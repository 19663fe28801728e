package javax.annotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Stand-in for the host's annotation that silences a static analysis warning.
 */
@Retention( RetentionPolicy.CLASS )
public @interface SuppressFBWarnings {

    /**
     * @return the warnings to silence
     */
    String[] value() default {};

    /**
     * @return why the warning does not apply
     */
    String justification() default "";
}
