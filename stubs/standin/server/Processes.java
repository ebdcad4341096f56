// Part of the ticket-server stand-in: registers the handler of each process the app sends, one file per area.
package standin.server;

final class Processes {

	static void registerAll(StandInServer server) {
		CoreProcesses.register(server);
		AccountProcesses.register(server);
		BillingProcesses.register(server);
		AboProcesses.register(server);
		PurchaseProcesses.register(server);
		PaymentProcesses.register(server);
		JourneyProcesses.register(server);
	}
}
