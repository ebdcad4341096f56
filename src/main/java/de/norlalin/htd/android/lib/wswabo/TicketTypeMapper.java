/*
 * Reduces a free-form ticket type text to one of four known names by checking for substrings.
 */
package de.norlalin.htd.android.lib.wswabo;

/**
 * Helper class to simplify the subscription mapping
 */
class TicketTypeMapper {

    /**
     * Later checks override earlier ones. For example, "Ticket2000 9 Abo" gives "Ticket2000 9",
     * although it also contains "Ticket2000". Text that contains none of the four names gives
     * null. ticketType must not be null, because contains is called on it.
     */
    static String normalizeTicketType(String ticketType) {
        String normalizedTicketType = null;

        if (ticketType.contains("Ticket1000")) {
            normalizedTicketType = "Ticket1000";
        }
        if (ticketType.contains("Ticket1000 9")) {
            normalizedTicketType = "Ticket1000 9";
        }
        if (ticketType.contains("Ticket2000")) {
            normalizedTicketType = "Ticket2000";
        }
        if (ticketType.contains("Ticket2000 9")) {
            normalizedTicketType = "Ticket2000 9";
        }

        return normalizedTicketType;
    }
}
