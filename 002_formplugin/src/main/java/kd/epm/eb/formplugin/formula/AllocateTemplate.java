/*
 * Abstract base for allocation forms that wires up the UI events and leaves the allocation logic
 * to subclasses. After new data is created, it calls initAllocate and then initAllocateTree.
 * Clicking a row of the template grid calls initAntiallocate, the bar_allocate toolbar item calls
 * allocate, and the btn_antiallocate button calls antiAllocate. Subclasses supply all five hooks.
 */
package kd.epm.eb.formplugin.formula;

import java.util.EventObject;

import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.epm.eb.formplugin.AbstractFormPlugin;

/**
 * @Description: 分摊模板中间层
 */
public abstract class AllocateTemplate extends AbstractFormPlugin {
	private static final String toolbarap = "toolbarap";
	private static final String bar_allocate = "bar_allocate";
	private static final String btn_antiallocate = "btn_antiallocate";
	/**
	 * Keys shared with subclasses: the template grid, the allocation object tree and the objects
	 * allowed for allocation.
	 */
	protected static final String allocate_template = "allocate_template";   // 分摊模版
	protected static final String allocate_tree = "allocate_tree"; 			  // 分摊对象
	protected static final String allocated_template = "allocated_template";  // 允许分摊对象

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);

		addClickListeners("btn_antiallocate");
		addItemClickListeners(toolbarap);
		EntryGrid templateEntry = this.getControl(allocate_template);
		// Any row click on the template grid rebuilds the anti-allocation state, whichever row is
		// chosen.
		templateEntry.addRowClickListener(new RowClickEventListener() {
			@Override
			public void entryRowClick(RowClickEvent evt) {
				//选中模板行触发反分摊生成
				initAntiallocate();
			}

		});


	}

	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);

		//初始化分摊模板
		initAllocate();

		//初始化分摊对象
		initAllocateTree();

	}


	@Override
	public void itemClick(ItemClickEvent evt) {
		super.itemClick(evt);
		// Only bar_allocate is handled; other toolbar items fall through with nothing done.
		switch (evt.getItemKey()){
			//分摊
			case bar_allocate:
				allocate();
				break;
		}
	}

	@Override
	public void click(EventObject evt){

		super.click(evt);
		Control control = (Control)evt.getSource();
		switch(control.getKey()) {
			//反分摊
			case btn_antiallocate:
				antiAllocate();
				break;
		}
	}

	/**
	 * 初始化分摊参数
	 */
	protected abstract void initAllocate();

	/**
	 * 初始化分摊对象
	 */
	protected abstract void initAllocateTree();

	/**
	 * 初始化反分摊参数
	 */
	protected abstract void initAntiallocate();

	/**
	 * 分摊
	 */
	protected abstract  void allocate();

	/**
	 * 反分摊
	 */
	protected abstract void antiAllocate();
}
