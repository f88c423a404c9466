package kd.epm.eb.budget.formplugin.template.model;

/**
 * Marks a form plugin that keeps its state behind a page cache proxy: after a main page has
 * passed a message to it, the plugin is destroyed so the proxy writes its state back.
 */
public interface ISupportPageCacheProxy {
}
