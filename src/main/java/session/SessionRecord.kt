/*
 * An empty type that is handed to entry handlers.
 */
package session

class SessionRecord
