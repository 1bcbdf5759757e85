/*
 * Declares an empty public class with no members.
 */
package drameno.okchat.server;

public class Reserved {

}
