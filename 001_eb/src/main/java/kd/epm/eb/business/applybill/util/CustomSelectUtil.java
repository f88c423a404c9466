/*
 * Prepares the modal "eb_selectcusdim" form that shows groups of selectable items.
 * createCustomShowParam packs groups, caption, plugin and split length into a CustomShowParam.
 * getCustomPageParameter turns that into a FormShowParameter and sizes the dialog with
 * calFormPageSize. calFormPageSize also splits the group list in place into chunks of the chosen
 * items per row, and that split list is what gets serialized. getStringPx estimates how many
 * pixels a group name takes.
 */
package kd.epm.eb.business.applybill.util;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.FormConfig;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.epm.eb.common.Pair;
import kd.epm.eb.common.centralapproval.CustomSelectGroup;
import kd.epm.eb.common.centralapproval.CustomSelectItem;
import kd.epm.eb.common.centralapproval.CustomShowParam;
import kd.epm.eb.common.utils.StringUtils;

public class CustomSelectUtil {

    private static final CustomSelectUtil instance = new CustomSelectUtil();

    public static CustomSelectUtil getInstance(){
        return instance;
    }

    public CustomShowParam createCustomShowParam(List<CustomSelectGroup> selectGroups, String caption, String plugin, int maxLength){
        CustomShowParam customShowParam = new CustomShowParam();
        // With null or empty groups the returned param carries no groups, plugin or caption.
        if (selectGroups == null || selectGroups.size() == 0) return customShowParam;
        customShowParam.setSelectGroup(selectGroups);
        customShowParam.setPlugin(plugin);
        customShowParam.setCaption(caption);
        // A maxLength of 0 leaves the param's own default split length untouched.
        if(maxLength != 0){
            customShowParam.setMaxLength(maxLength);
        }
        return customShowParam;
    }


    public FormShowParameter getCustomPageParameter(CustomShowParam customShowParam) {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("eb_selectcusdim");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        FormConfig formConfig = FormMetadataCache.getFormConfig("eb_selectcusdim");
        // Plugins listed in the form config are cleared, so the form runs with the one custom
        // plugin added below (the default plugin when none was given).
        formConfig.getPlugins().clear();
        showParameter.setFormConfig(formConfig);
        String plugin = customShowParam.getPlugin();
        if (StringUtils.isEmpty(plugin)) {
            plugin = getDefaultPlugin();
        }
        showParameter.addCustPlugin(plugin);
        List<CustomSelectGroup> selectGroup = customShowParam.getSelectGroup();
        int maxLength = customShowParam.getMaxLength();
        // This must run before the serialization below, because calFormPageSize rewrites
        // selectGroup in place.
        Pair<Integer, Integer> pageSize = calFormPageSize(selectGroup,maxLength);
        StyleCss css = new StyleCss();
        // p1 is content height and p2 is width; 70px extra height is added on top of the content
        // height.
        css.setHeight(pageSize.p1 + 70 + "px");
        css.setWidth(pageSize.p2 + "px");
        showParameter.getOpenStyle().setInlineStyleCss(css);
        String caption = customShowParam.getCaption();
        if (StringUtils.isNotEmpty(caption)) {
            showParameter.setCaption(caption);
        }
        showParameter.setCustomParam("selectGroups", SerializationUtils.toJsonString(selectGroup));
        showParameter.setCustomParam("splitLength",maxLength);
        return showParameter;
    }


    /**
     * Tries 1 to 9 item blocks per row and takes the first count whose doubled content height fits
     * within the width. With maxLength 4 and one unnamed group of 10 items, only i=5 fits (280 <=
     * 330+30), giving width 400, height 140 and 5 items per row. If no count fits, width and
     * height stay 0 and itemCount stays 4.
     */
    private Pair<Integer,Integer> calFormPageSize(List<CustomSelectGroup> groups,int maxLength){
        int realHeight = 0;
        int realWidth = 0;
        //一行显示的块数，默认4
        int itemCount = 4;
        int costHeightCount = 0;
        int maxCostWidthPx = 0;
        List<Integer> itemList = new ArrayList<>(16);
        for(CustomSelectGroup group : groups){
            int costWidthPx = 0;
            String name = group.getName();
            if(StringUtils.isNotEmpty(name)){
                // A name shown on its own row costs one row of height and 20px of width. A name
                // shown inline costs its estimated text width.
                if(group.getDivideShow()){
                    //表示新起一行显示  成本高度为1行
                    costHeightCount = costHeightCount + 1;
                    costWidthPx = costWidthPx + 40/2;
                }else{
                    //分组名与选项同行显示，占用宽度
                    costWidthPx = costWidthPx + getStringPx(name);
                }
            }
            itemList.add(group.getCustomSelectItems().size());

            // Every group reserves 30px of width whether or not it has a name.
            costWidthPx = costWidthPx + 30;
            maxCostWidthPx = Math.max(costWidthPx,maxCostWidthPx);

        }
        for(int i = 1;i<10;i++){
            //一块的宽度为9*字符个数+清除按钮30px
            int widthPx = i * (9*maxLength+30);
            //每一块高度70px，初始行数为分组名单独占用的行数
            int height = costHeightCount;
            for(Integer count : itemList){
                // Rows for a group are the item count divided by i, rounded up.
                height = height + (count/i + (count%i==0?0:1));
            }
            int heightPx = height * 70;
            if(heightPx*2 <= widthPx+maxCostWidthPx){
                //额外预留40px宽度
                realWidth = widthPx+maxCostWidthPx+40;
                realHeight = heightPx;
                itemCount = i;
                break;
            }
        }
        //按每行块数拆分分组
        List<CustomSelectGroup> originalGroups = new ArrayList<>(groups);
        groups.clear();
        for(CustomSelectGroup group : originalGroups){
            List<CustomSelectItem> customSelectItems = group.getCustomSelectItems();
            int size = customSelectItems.size();
            if(size <= itemCount){
                groups.add(group);
            }else{
                // A group with more items than itemCount is split into ceil(size/itemCount)
                // groups. Only the first keeps the name, and keys get a "!n" suffix, so key "g"
                // with 10 items and itemCount 4 becomes "g!1" (4 items), "g!2" (4) and "g!3" (2).
                int count = size/itemCount + (size%itemCount==0?0:1);
                for(int i=0;i<count;i++){
                    CustomSelectGroup group_item = new CustomSelectGroup();
                    List<CustomSelectItem> items = new ArrayList<>(16);
                    if(i==0){
                        group_item.setName(group.getName());
                    }
                    group_item.setSetting(group.getSetting());
                    group_item.setDivideShow(group.getDivideShow());
                    group_item.setKey(group.getKey()+"!"+(i+1));
                    for(int j=i*itemCount;j< customSelectItems.size() && j<(i+1)*itemCount;j++){
                        items.add(customSelectItems.get(j));
                    }
                    group_item.setCustomSelectItems(items);
                    groups.add(group_item);
                }
            }
        }
        return new Pair<>(realHeight,realWidth);
    }


    /**
     * Counts 14px per character in the 0x4e00 to 0x9fa5 range, 8px per ASCII letter and 10px for
     * anything else, plus 10px padding, so "ab," gives 8+8+10+10=36; an empty or null key gives 0.
     */
    private int getStringPx(String key){
        int px=0;
        if(StringUtils.isEmpty(key)) return px;
        char[] chars = key.toCharArray();
        for(char aChar : chars){
            if(aChar>=0x4e00&&aChar<=0x9fa5){
                //汉字一个字符14px
                px = px + 14;
            }else if(( 'a' <= aChar && 'z' >= aChar ) || ('A'<=aChar && 'Z'>=aChar)){
                //英文字母8px
                px = px + 8;
            }else{
                //标点符号之类的10px
                px = px + 10;
            }
        }
        //冗余两侧的5px空白
        px = px + 10;
        return px;
    }

    private String getDefaultPlugin() {
        return "kd.epm.eb.formplugin.centralapproval.CustomSelectBasePlugin";
    }

}
