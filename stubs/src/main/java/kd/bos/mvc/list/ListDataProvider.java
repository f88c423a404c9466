// Stand-in for the host platform: the provider of a list's rows: the store's rows of the list's entity through its filters, a page at a time.
package kd.bos.mvc.list;

public class ListDataProvider {
}
