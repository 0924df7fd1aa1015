/*
 * Stand-in for the jp.myem.lib library, which no registry serves: the interface that the host
 * Activity implements and hands to its views.
 */
package jp.myem.lib.view;

public interface IViewGroup {
}
