/*
 * Empty package-private abstract base class that NetUtil extends.
 */
package masks.nopointer.net;

abstract class NetConfig
{
}
