// Stand-in for com.braintreepayments.api.models.Configuration (Braintree SDK 2.x).
package com.braintreepayments.api.models;

public class Configuration {
}
