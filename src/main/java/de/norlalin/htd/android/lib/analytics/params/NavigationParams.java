/*
 * The only params type the hub accepts: a set of key/value Param entries filled through its
 * Builder. Other params types are merged into it, and the hub appends the screen path to it before
 * logging. toString renders the set for the logger.
 */
package de.norlalin.htd.android.lib.analytics.params;

import de.norlalin.htd.android.lib.analytics.util.ParamUtils;

import java.util.Collection;
import java.util.Set;

public final class NavigationParams extends ParamsBase {
    private NavigationParams(final NavigationParams.Builder builder) {
        super(builder.params);
    }

    public void addNavigationStack(String navigationStack) {
        // Adds to the live set, so the object changes in place. A 130-character path keeps only
        // its last 100 characters, dropping the outermost screens. A second call adds another
        // param with the same key; since Param compares by key only, whether both stay depends on
        // the set.
        getParams().add(new Param<>("navigation_stack", ParamUtils.truncateLongValue(navigationStack)));
    }

    /*=================================== To String =======================================*/

    @Override
    public String toString() {
        return serialize(getParams());
    }

    /**
     * Writes each param as key, " = ", value, ";" and a newline in the set's iteration order, e.g.
     * "process_name = checkout;\n". An empty set gives "".
     */
    private String serialize(Collection<Param> parameters) {
        StringBuilder builder = new StringBuilder();
        for (Param set : parameters) {
            builder.append(set.getKey()).append(" = ").append(set.getValue()).append(";\n");
        }
        return builder.toString();
    }

    /*=================================== Builder =======================================*/

    public static final class Builder extends ParamsBuilder {

        public Builder addParams(Set<Param> params) {
            // Copies every entry of the given set; addParamSet and addAllParams do the same.
            this.params.addAll(params);
            return this;
        }

        public Builder withProcessName(String processName) {
            params.add(new Param<>("process_name", processName));
            return this;
        }

        /**
         * Adds a group of parameters.
         */
        public Builder addParamSet(Set<Param> freightAllDataParams) {
            params.addAll(freightAllDataParams);
            return this;
        }

        public Builder withUserPhoneNumber(String userPhoneNumber) {
            params.add(new Param<>("user_telephone_number", userPhoneNumber));
            return this;
        }

        public Builder withPaymentMethod(String paymentMethod) {
            params.add(new Param<>("payment_method", paymentMethod));
            return this;
        }

        public Builder withItemName(String itemName) {
            params.add(new Param<>("item_name", itemName));
            return this;
        }

        public Builder withItemCategory(String itemCategory) {
            params.add(new Param<>("item_category", itemCategory));
            return this;
        }

        public Builder addAllParams(Set<Param> itemParams) {
            params.addAll(itemParams);
            return this;
        }

        /**
         * Hands the builder's set to the new object without copying it.
         */
        public NavigationParams build() {
            return new NavigationParams(this);
        }
    }
}
