/*
 * Plain mutable holder for one conversion scheme; nothing is computed here. Collections are stored
 * and returned by reference, so callers share and can change them. A rate is found in two steps: a
 * RateEnum key picks a per-period map, and a period number picks the BigDecimal rate.
 */
package kd.epm.eb.business.currencyConvert;

import java.math.BigDecimal;
import java.util.Map;
import java.util.Set;

/**
 * 折算方案（eb_currencyconvertschem）：原币、目标币、汇率精度、是否倒算，以及按汇率类型、期间存放的汇率。
 */
public class CurrencyConvertScheme {

    /**
     * 汇率类型；key 与科目成员上配置的汇率类型一致，是 rates 的第一层键。
     */
    public enum RateEnum {
        // 平均汇率
        AverageRate("AverageRate"),
        // 累计平均汇率
        totalAverageRate("totalAverageRate"),
        // 期末汇率
        closingRate("closingRate");

        private final String key;

        RateEnum(String key) {
            this.key = key;
        }

        public String getKey() {
            return key;
        }
    }

    /**
     * Id is held as text; CurrencyConvertServiceImpl turns a numeric id into a string with
     * String.valueOf before looking schemes up.
     */
    private String id;
    private String name;
    private boolean back;
    /**
     * Kept as text, not a number, and nothing here checks that it parses.
     */
    private String scale;
    /**
     * CurrencyConvertServiceImpl uses this value as the key under which the scheme is grouped for
     * each entity.
     */
    private String sourceCurrency;
    private String targetCurrency;
    /**
     * Stored separately from rates, and nothing here checks that these period numbers match the
     * period keys inside rates.
     */
    private Set<String> allPeriodNumbers;
    /**
     * 汇率类型 key -> (期间编码 -> 汇率)
     */
    private Map<String, Map<String, BigDecimal>> rates;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean isBack() {
        return back;
    }

    public void setBack(boolean back) {
        this.back = back;
    }

    public String getScale() {
        return scale;
    }

    public void setScale(String scale) {
        this.scale = scale;
    }

    public String getSourceCurrency() {
        return sourceCurrency;
    }

    public void setSourceCurrency(String sourceCurrency) {
        this.sourceCurrency = sourceCurrency;
    }

    public String getTargetCurrency() {
        return targetCurrency;
    }

    public void setTargetCurrency(String targetCurrency) {
        this.targetCurrency = targetCurrency;
    }

    public Set<String> getAllPeriodNumbers() {
        return allPeriodNumbers;
    }

    public void setAllPeriodNumbers(Set<String> allPeriodNumbers) {
        this.allPeriodNumbers = allPeriodNumbers;
    }

    public Map<String, Map<String, BigDecimal>> getRates() {
        return rates;
    }

    public void setRates(Map<String, Map<String, BigDecimal>> rates) {
        this.rates = rates;
    }
}
