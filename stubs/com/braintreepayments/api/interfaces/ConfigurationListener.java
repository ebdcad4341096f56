// Stand-in for com.braintreepayments.api.interfaces.ConfigurationListener (Braintree SDK 2.x).
package com.braintreepayments.api.interfaces;

import com.braintreepayments.api.models.Configuration;

public interface ConfigurationListener extends BraintreeListener {
	void onConfigurationFetched(Configuration configuration);
}
