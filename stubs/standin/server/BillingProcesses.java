// Part of the ticket-server stand-in: billing. Ticket purchases, LogPay and PayPal payments and subscription
// contracts answer unpaid (declined); only a test may register a handler of its own that pays.
package standin.server;

final class BillingProcesses {

	private BillingProcesses() {
	}

	static void register(StandInServer s) {
		for (String act : new String[]{"generic.TicketErwerbsProzess", "logpay.LogpayTicketPurchaseProcess",
				"logpay.LogpayPspDataConfirmProcess", "paypal.PaypalTicketPurchaseProcess",
				"logpay.CheckoutLogpayDirectPaymentProcess", "abo.NewAboContractProcess"}) {
			s.register(act, r -> {
				throw declined();
			});
		}
	}

	static StandInServer.Failure declined() {
		return new StandInServer.Failure(1, "Die Zahlung wurde abgelehnt.");
	}
}
