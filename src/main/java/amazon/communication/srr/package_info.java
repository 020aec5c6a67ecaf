/*
 * Declares an empty, package-private abstract interface with no members.
 */
package amazon.communication.srr;

abstract interface package_info
{
}
