package kd.epm.eb.business.dataGather.service;

import static kd.epm.eb.business.dataGather.service.DataGatherCommon.doLogWithTime;
import static kd.epm.eb.business.dataGather.service.DataGatherCommon.initSize;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.business.dataGather.entity.DataGatherCollectScheme;
import kd.epm.eb.business.dataGather.entity.DataGatherExecuteScheme;
import kd.epm.eb.business.dataGather.entity.DataGatherHandCallParam;
import kd.epm.eb.business.dataGather.entity.DataGatherMappingDim;

/**
 * Singleton that turns an execution scheme's fetch period count into GL period ids and keeps the
 * GL-id to "FYyyyy!M_Mmm" map used later when saving to OLAP.
 */
public class DataGatherPeriodsEB {
    private static final Log log = LogFactory.getLog(DataGatherPeriodsEB.class);
    
    private static class InnerClass {
        private static DataGatherPeriodsEB instance = new DataGatherPeriodsEB();
    }
    
    public static DataGatherPeriodsEB getInstance() {
        return InnerClass.instance;
    }
    
    
    private DataGatherPeriodsEB(){
    }
    
    //Period mapping settings
    //  --Key points: Number of mapping periods, starting from the current time, going back
    public void setGlGatherPeriods(DataGatherExecuteScheme excuteSchemeInfo, DataGatherCollectScheme collectionScheme,
            DataGatherHandCallParam param) {
        //1.Set mapping periods
        //1.1 EB reporting period list and GL period mapping
        Map<Long,String> ebGLYearPeriodMap = collectionScheme.getGlGather().getEbGLYearPeriodMap();//gl -> eb
        if(ebGLYearPeriodMap ==  null){
            ebGLYearPeriodMap = new HashMap<>(initSize);
        }
        
        //1.Find the corresponding EB period (from manual call parameters or from the current date and collection periods)
        //1.2 Set the actual mapping time
        Set<String> EBYearPeriods = new HashSet<>(initSize); 
        //From the common entry of the period, there are two parts, one is to take the quantity from the periodcount, the other is to take the time from the manual parameter
        if(excuteSchemeInfo.getHandCallParam() == null){//has no hand call parameters, get by periodcount
            // Without a hand call parameter the counting starts from the current calendar month
            // and goes back fetchPeriod months.
            EBYearPeriods = getEBYearPeriodFromPeriodCount(excuteSchemeInfo.getFetchPeriod(), getEbYearPeriodByCurDate());
        }else{      //Calculate the actual date through the set time
            // With a hand call parameter whose period number is null this yields null, and
            // getGLPeriods then returns an empty list, so nothing is gathered.
            EBYearPeriods = getEBYearPeriodFromHandParams(excuteSchemeInfo.getFetchPeriod(),excuteSchemeInfo.getHandCallParam());
        }
        
        
        // Fills ebGLYearPeriodMap as a side effect, so the map set on the GL gather below holds
        // only the periods found here plus any entries it already had.
        List<Long> glPeriods = getGLPeriods(EBYearPeriods,collectionScheme,ebGLYearPeriodMap);
        collectionScheme.getGlGather().setPeriodIds(glPeriods);
        collectionScheme.getGlGather().setEbGLYearPeriodMap(ebGLYearPeriodMap);
        
    }
    

    
    //Mainly obtain the time control dimension for EB space in saveOlap
    public String getDimNumberFromSchema(String dimKey,DataGatherCollectScheme collectSchemeInfo,Long GLPeriod){
        String returns = "";
        String ebYearPeriod = collectSchemeInfo.getGlGather().getEbGLYearPeriodMap().get(GLPeriod);
        switch(dimKey){
        case "Year":
            // Mapping values have the form "year!period", so index 0 is the year number and index
            // 1 the period number; a GL period with no mapping gives an empty string.
            returns = ebYearPeriod == null ? "" : ebYearPeriod.split("!")[0];
            break;
        case "Period":
            returns = ebYearPeriod == null ? "" : ebYearPeriod.split("!")[1];
            break;
        case "Currency":
            // Currency comes from the collection scheme rather than the period mapping, so it does
            // not depend on GLPeriod.
            returns = collectSchemeInfo.getTargetCurrencyNumber();
            break;
        default:
            break;
        }
        
        return returns;
    }
    

    //Period mapping setting
    public void setPeriodMapping(DataGatherMappingDim dimMpping,DynamicObject dataRow,DataGatherHandCallParam param) {
        if(dataRow == null){
            return ;
        }
        
        Map<Long,String> periodMapping = new HashMap<>(initSize);
        //1.Set mapping periods
        //1.1 EB reporting period entry and GL period mapping
        DynamicObjectCollection dt = (DynamicObjectCollection)dataRow.get("entityperiodmap");
        if(dt == null){
            doLogWithTime(0L, "setPeriodMapping.dt = null ", log);
            return ;
        }
        
        doLogWithTime(0L, "setPeriodMapping.dt.count: " + dt.size(), log);
        for(int i = 0 ; i < dt.size(); i++ ){    
            Long acctperiodID = dt.get(i).getLong("accperiod.id");
            String ebYearNumber = dt.get(i).getString("fiscalyear.number");
            String ebPeriodNumber = dt.get(i).getString("budgetperiod.number");
            
            // Stored as "yearNumber!periodNumber", the same form getGLPeriodByEbYearPeriod
            // compares against and getDimNumberFromSchema splits on "!".
            periodMapping.put(acctperiodID, ebYearNumber + "!" + ebPeriodNumber);
        }
        
        
        dimMpping.setPeriodMapping(periodMapping);
        
        
    }
    
    
    //Calculate the EB space time based on the base time and statistical quantity
    // fy !mm
    private Set<String> getEBYearPeriodFromPeriodCount(Integer periodCount,String ebYearPeriod){
        // periodCount is unboxed here, so a null fetch period throws before the empty check below.
        Set<String> returns = new HashSet<>(periodCount);
        if(ebYearPeriod == null || ebYearPeriod.isEmpty()){
            return returns;
        }
        
        // The year prefix must be exactly "FY" and the period prefix exactly "M_M", otherwise the
        // parse throws NumberFormatException.
        Integer year  = Integer.valueOf(ebYearPeriod.split("!")[0].substring("FY".length()));
        Integer period = Integer.valueOf(ebYearPeriod.split("!")[1].substring("M_M".length()));
         
        // Year and month are kept as separate integers, so no floating error can enter the
        // month.
        int y = year;
        int m = period;
        for(int i = 0; i < periodCount; i ++){
            returns.add(joinYearPeriod(y, m));
            //decrease one period
            m--;
            //wrap to period 12 of the previous year
            if(m == 0){
                // Reaching month 0 wraps to month 12 of the previous year, for example 2024.00
                // becomes 2023.12.
                y--;
                m = 12;
            }
        }
        
        
        return returns;
    }
    
    
    private String getEbYearPeriodByCurDate(){
        Calendar localTime = Calendar.getInstance();
        int y = localTime.get(Calendar.YEAR);
        // Calendar.MONTH is zero-based, so 1 is added to get months 1 to 12.
        int m = localTime.get(Calendar.MONTH )+1;
        
        return joinYearPeriod(y, m);
    }
    
    private String joinYearPeriod(int y,int m){
        // The month is padded to two digits, for example 3 becomes "M_M03", so the result matches
        // the period numbers stored by setPeriodMapping.
        return String.format("%s!%s", "FY" + y , "M_M" + (m >=10? String.valueOf(m):("0"+m)));
    }
    
    private Set<String> getEBYearPeriodFromHandParams(Integer periodCount,DataGatherHandCallParam handParam){
        if(handParam == null ||  handParam.getPeriodNum() == null){
            return null;
        }
        // getYearNum and getPeriodNum must already carry the "FY" and "M_M" prefixes, because
        // getEBYearPeriodFromPeriodCount strips them by length.
        String ebYearPeriod = handParam.getYearNum() + "!"+ handParam.getPeriodNum() ;
        
        Set<String> returns = getEBYearPeriodFromPeriodCount(periodCount, ebYearPeriod);   
        
        return returns;
    };
    
    
    private List<Long> getGLPeriods(Set<String> EBYearPeriods,DataGatherCollectScheme collectionScheme,Map<Long,String> ebGLYearPeriodMap){
        List<Long> glPeriods = new ArrayList<>(initSize);
        
        if(EBYearPeriods == null || EBYearPeriods.size() == 0){
            return glPeriods;
        }
        
        //2.2 Find the corresponding GL period according to the EB reporting period list
        for(String ebYearPeriod : EBYearPeriods){
            Set<Long> glPeriodIds = getGLPeriodByEbYearPeriod(ebYearPeriod,collectionScheme);
            glPeriods.addAll(glPeriodIds);   
            for(Long glPeriodId:glPeriodIds){
                // A GL period mapped to several EB periods keeps only the last one seen, and the
                // set gives no fixed iteration order.
                ebGLYearPeriodMap.put(glPeriodId, ebYearPeriod);
            }
            
        }
        return glPeriods;
    }
    
    
    //Collect the GL period ids mapped to the given EB year!period
    private Set<Long> getGLPeriodByEbYearPeriod(String EBYearPeirod , DataGatherCollectScheme collectionScheme){
        Set<Long> returns = new HashSet<>(16);
        
        if(collectionScheme ==  null || collectionScheme.getDimMpping() == null){
            return returns;
        }
        
        Map<Long, String> periodMapping = collectionScheme.getDimMpping().getPeriodMapping();
        // The mapping is read from the collection scheme's dimension mapping, so setPeriodMapping
        // must have run for this scheme before period calculation, otherwise no GL periods are
        // found.
        if(collectionScheme ==  null ||  periodMapping.size() == 0){
            return returns;
        }
        
        for(Map.Entry<Long, String> entry:periodMapping.entrySet()){
            // Matching ignores case, so "fy2024!m_m03" matches "FY2024!M_M03".
            if(entry.getValue().equalsIgnoreCase(EBYearPeirod)){
                returns.add(entry.getKey());
            }
        }
        return returns;
    }
    
    
}
