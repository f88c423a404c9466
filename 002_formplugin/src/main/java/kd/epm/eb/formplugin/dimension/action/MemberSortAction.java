/*
 * Renumbers the display sequence (dseq) of every sibling of the current member in order of member
 * number, after the inherited permission gate. It loads all members under the same parent in the
 * same model and dimension, and for the Account dimension also the same dataset. Preset members
 * keep their dseq; the others get ascending numbers in sorted order, skipping values held by
 * presets. Only the non-preset members are saved.
 */
package kd.epm.eb.formplugin.dimension.action;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.dimensionEnums.MemberSourceEnum;
import kd.epm.eb.common.utils.QFBuilder;
import kd.epm.eb.cube.dimension.entitys.DimManagerInfo;

import org.jetbrains.annotations.NotNull;

public class MemberSortAction extends MemberPermAction {

    public MemberSortAction(@NotNull IFormView view, @NotNull IFormPlugin plugin, @NotNull IDataModel dataModel, @NotNull IPageCache pageCache, @NotNull DimManagerInfo dimInfo) {
        super(view, plugin, dataModel, pageCache, dimInfo);
    }

    @Override
    public void doAction() {
        super.doAction();
        if( ! isDoAction() ){
            return;
        }

        QFBuilder builder = new QFBuilder();
        /**
         * 查询同一上级下的成员
         * */
        {

            builder.add("model", "=",getDimInfo().getModelId());
            builder.add("dimension", "=",getDimInfo().getDimensionId());
            builder.add("parent", "=", getDimInfo().getMember().getParentId());
            // Account members are also split by dataset, so only siblings in the current dataset
            // are renumbered.
            if( SysDimensionEnum.Account.getNumber().equals( getDimInfo().getDimension().getNumber()) )
            {
                builder.add("dataset", "=", getDimInfo().getDataset().getId());
            }
        }
        DynamicObject[] members = BusinessDataServiceHelper.load(getDimInfo().getDimension().getMembermodel()
                , "id, number, dseq, membersource"
                , builder.toArrays());
        if( members == null || members.length == 0 ){
            return ;
        }
        /**
         * 分组： 预置成员分组
         * */
        List<DynamicObject> nonPresetMembers = new ArrayList<>(members.length);
        // Collecting preset dseq values lets the renumbering loop skip them, so a renumbered
        // member never takes a preset member's number.
        Set<Integer> excludeSeq = new LinkedHashSet<>();
        for(DynamicObject _member : members){
            if( MemberSourceEnum.PRESET.getIndex().equals( _member.getString("membersource")) ){
                excludeSeq.add( _member.getInt("dseq"));
            }else{
                nonPresetMembers.add(_member);
            }
        }

        if( nonPresetMembers.isEmpty() ){
            return ;
        }
        // Sorting compares number strings, so for example "A10" comes before "A2".
        nonPresetMembers.sort(Comparator.comparing(d -> d.getString("number")));
        int seq = 1 ;
        for(int i = 0 , in = nonPresetMembers.size() ; i < in ; i++ ){
            DynamicObject _member = nonPresetMembers.get(i);
            // Example: presets hold 1 and 3, and the others sorted as X, Y, Z receive 2, 4 and 5.
            while( excludeSeq.contains(seq) ){
                seq ++ ;
            }
            _member.set("dseq" ,  seq++ );
        }
        // Only the renumbered members are written; preset rows are not saved.
        SaveServiceHelper.save(nonPresetMembers.toArray(new DynamicObject[0]));
        return;
    }
}
