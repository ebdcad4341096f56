// Part of the ticket-server stand-in: registers the handler of each process the app sends (the SERVER part).
package standin.server;

final class Processes {

	static void registerAll(StandInServer server) {
	}
}
