// Stand-in for the host platform: a text column added to a list at run time.
package kd.bos.list;

public class DynamicTextListColumn extends ListColumn {
}
