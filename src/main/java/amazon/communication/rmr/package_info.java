/*
 * Declares an empty package-private interface in the rmr package, with no members.
 */
package amazon.communication.rmr;

interface package_info {}
