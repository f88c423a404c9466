package kd.epm.eb.control.impl;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.model.BizModel;
import kd.epm.eb.common.resource.ControlException;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.control.face.IControlParameter;
import kd.epm.eb.control.impl.model.BgControlRecord;
import kd.epm.eb.control.utils.BgControlRecordUtils;

/**
 * 关闭预算: releases what is left of a bill's occupation once its downstream bills have written off
 * their part. For each occupied member combination (and occupation period) of the bill, the own
 * occupations plus the write-offs against them (the bill's own, as its execution, and the downstream
 * bills') give the remaining amount; a CLSOCC record
 * with the negated remainder brings it to zero. With an entry-id calc parameter only that entry is
 * closed. {@link ReopenBudgetImpl} reverses the CLSOCC records.
 */
public class CloseBudgetImpl extends AbstractCloseBudgetImpl {

	private static final Log log = LogFactory.getLog(CloseBudgetImpl.class);

	public CloseBudgetImpl(IControlParameter parameter) {
		super(parameter);
	}

	public void closeBudget() {
		getStats().addInfo("begin closeBudget.");
		getStats().addInfo(getParameter().getEntityNumber());
		getStats().addInfo(getParameter().getBizId());
		checkParameter();
		if (getParameter().getCalcParameter() == null || !getParameter().getCalcParameter().check()) {
			ControlException.errorControlParameter();
			return;
		}
		String bizId = getParameter().getBizId();

		// 本单及下游单据的控制记录
		Set<String> bizIds = new HashSet<>(getTargetBills());
		bizIds.add(bizId);
		List<BgControlRecord> records = BgControlRecordUtils.query(bizIds);
		if (records.isEmpty()) {
			getStats().addInfo("no control record, end closeBudget.");
			log.info(getStats().toString());
			return;
		}

		// Without an entry id the whole bill is closed.
		Long entryId = StringUtils.isNotEmpty(getParameter().getEntryId()) ? IDUtils.toLong(getParameter().getEntryId()) : null;

		// The own occupation records of the bill (not write-offs of other bills), grouped by member
		// key and occupation period; an entry release keeps only that entry's records.
		Map<String, List<BgControlRecord>> ownRecords = new LinkedHashMap<>();
		for (BgControlRecord record : records) {
			// Own records carry this bill's id and no referenced bill; write-offs are gathered
			// separately below.
			if (!bizId.equals(record.getBizId()) || StringUtils.isNotEmpty(record.getRefBizId())) {
				continue;
			}
			if (!"Occupation".equals(record.getMemberNumber(SysDimensionEnum.ChangeType.getNumber()))) {
				continue;
			}
			if (entryId != null && !entryId.equals(record.getEntryId())) {
				continue;
			}
			ownRecords.computeIfAbsent(getCloseKey(record), k -> new ArrayList<>()).add(record);
		}
		if (ownRecords.isEmpty()) {
			getStats().addInfo("no occupation record, end closeBudget.");
			log.info(getStats().toString());
			return;
		}
		// A bill already closed stays closed until it is reopened.
		for (List<BgControlRecord> group : ownRecords.values()) {
			if (group.stream().anyMatch(k -> BgControlRecord.OccupationType.CLSOCC.getNumber().equals(k.getOccType()))) {
				getStats().addInfo("bill closed already, end closeBudget.");
				log.info(getStats().toString());
				return;
			}
		}

		// 本单及下游单据对本单的冲减（金额为负）
		Map<String, BigDecimal> writeOffs = new LinkedHashMap<>();
		for (BgControlRecord record : records) {
			// This covers the bill's own execution records as well as downstream bills, since all
			// of them reference this bill.
			if (bizId.equals(record.getRefBizId())) {
				writeOffs.merge(getCloseKey(record), record.getAmount() == null ? BigDecimal.ZERO : record.getAmount(), BigDecimal::add);
			}
		}

		Date createTime = new Date();
		Map<Long, BizModel> bizModelMap = new LinkedHashMap<>();
		List<BgControlRecord> closeRecords = new ArrayList<>(ownRecords.size());
		for (Map.Entry<String, List<BgControlRecord>> entry : ownRecords.entrySet()) {
			// Example: occupations of 100, write-offs of -30 and -50, remainder 20, written as a
			// CLSOCC of -20.
			BigDecimal remain = BigDecimal.ZERO;
			for (BgControlRecord record : entry.getValue()) {
				if (record.getAmount() != null) {
					remain = remain.add(record.getAmount());
				}
			}
			remain = remain.add(writeOffs.getOrDefault(entry.getKey(), BigDecimal.ZERO));
			// A group that is already used up or over-written-off gets no close record.
			if (remain.compareTo(BigDecimal.ZERO) <= 0) {
				continue;
			}
			// The first own record of the group gives the member key, period and business model
			// for the close record.
			BgControlRecord source = entry.getValue().get(0);
			BgControlRecord closeRecord = BgControlRecord.createFromControlParam(source, createTime, getParameter().getOperation());
			closeRecord.setAmount(remain.negate());
			closeRecord.setOccType(BgControlRecord.OccupationType.CLSOCC.getNumber());
			closeRecords.add(closeRecord);
			// One business model per id, for the OLAP write and its undo.
			bizModelMap.putIfAbsent(source.getBizModel().getId(), source.getBizModel());
		}
		getStats().addInfo("close records size = " + closeRecords.size());
		if (closeRecords.isEmpty()) {
			log.info(getStats().toString());
			return;
		}

		// The close records are saved in a transaction of their own.
		try (TXHandle tx = TX.requiresNew("eb/CloseBudgetImpl/closeBudget")) {
			try {
				BgControlRecordUtils.save(closeRecords);
				BgControlRecordUtils.batchSaveOlap(bizModelMap.values(), closeRecords);
			} catch (Exception ex) {
				log.error("budget-control-log : closeBudget - save bgRecord error :", ex);
				tx.markRollback();
				// OLAP writes are not undone by the database rollback.
				BgControlRecordUtils.backOlap(bizModelMap.values(), closeRecords);
				throw ex;
			}
		}
		getStats().addInfo("end closeBudget.");
		log.info(getStats().toString());
	}

	/**
	 * Member key (with change type and period) plus the occupation period of the record.
	 */
	private String getCloseKey(BgControlRecord record) {
		// Two records fall in one group only when both the member key and the occupation period
		// match.
		return record.getMemberKey(false) + "!" + record.getOccPeriodNumber();
	}
}
