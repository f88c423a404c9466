/*
 * Reads and writes cube cells on the model's cube, opening and closing a separate OLAP connection
 * for each command. Queries pass each select command through prepare, which fills in the default
 * measure, the dimensions and filters for fixed members, and then through read, which runs the
 * command and returns raw rows that query turns into cells. floatData builds its own select for
 * each float row group and filters it on the column members. write lays out the request's
 * dimensions followed by the fixed members and streams each cell to a cube writer, which either
 * replaces or adds to the stored values.
 */
package kd.epm.eb.olap;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.exception.KDBizException;
import kd.bos.olap.dataSources.OlapCommand;
import kd.bos.olap.dataSources.OlapConnection;
import kd.bos.olap.dataSources.OlapDataReader;
import kd.bos.olap.dataSources.OlapDataWriter;
import kd.bos.olap.dataSources.SaveCommandInfo;
import kd.bos.olap.dataSources.SelectCommandInfo;
import kd.bos.olap.dataSources.ValuePair;
import kd.epm.eb.business.servicehelper.EbOlapServiceHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.model.Dimension;
import kd.epm.eb.common.model.Member;
import kd.epm.eb.common.enums.FacTabFieldDefEnum;
import kd.epm.eb.common.shrek.util.ShrekOlapUtils;
import kd.epm.eb.olap.api.dataSource.IKDOlapRequest;
import kd.epm.eb.olap.api.metadata.IKDCell;
import kd.epm.eb.olap.api.query.IKDQuery;
import kd.epm.eb.olap.impl.metadata.KDCell;
import kd.epm.eb.olap.impl.query.floatData.FloatValue;
import kd.epm.eb.olap.impl.utils.OlapCommandInfo;

/**
 * Runs cube requests on the model's cube through the host's OLAP connection.
 */
public class OlapServiceCaller implements IOlapServiceCaller {

    /**
     * Delegates to query, so both methods return the same cells.
     */
    @Override
    public List<IKDCell> get(IKDOlapRequest request) {
        return query(request);
    }

    @Override
    public List<IKDCell> query(IKDOlapRequest request) {
        List<IKDCell> cells = new ArrayList<>(16);
        IKDOlapRequest.OlapQuery olapQuery = request.getOlapQuery();
        // Cells from every select command collect into one list in command order. A command whose
        // select info is null is skipped.
        for (OlapCommandInfo commandInfo : olapQuery.getCommands()) {
            SelectCommandInfo command = commandInfo.getCommand();
            if (command == null) {
                continue;
            }
            prepare(request, command, olapQuery);
            command.setExcludeNull(olapQuery.isExcludeNull());
            // Each row holds the measures first, so the member numbers start at index
            // measureCount, and only row[0] becomes the cell value. For example, with one measure,
            // the row [100, E1, A1] gives numbers [E1, A1] and value 100.
            int measureCount = command.getMeasures().size();
            for (Object[] row : read(request, command)) {
                Object value = row[0];
                // Null values are dropped here as well as by the command's own exclude-null
                // setting.
                if (value == null && olapQuery.isExcludeNull()) {
                    continue;
                }
                String[] numbers = new String[row.length - measureCount];
                for (int i = measureCount; i < row.length; i++) {
                    numbers[i - measureCount] = row[i] == null ? null : row[i].toString();
                }
                cells.add(KDCell.of(numbers, value));
            }
        }
        return cells;
    }

    @Override
    public void save(IKDOlapRequest request) {
        write(request, false);
    }

    @Override
    public void saveByAdd(IKDOlapRequest request) {
        write(request, true);
    }

    @Override
    public Map<String, List<List<FloatValue>>> floatData(IKDOlapRequest request) {
        // Keyed by each query's area key, so a later query with the same key replaces the earlier
        // list. A query without float row groups maps to an empty list.
        Map<String, List<List<FloatValue>>> result = new LinkedHashMap<>(16);
        for (IKDQuery query : request.getOlapQuery().getQueries()) {
            List<List<FloatValue>> areaValues = new ArrayList<>(4);
            List<Dimension[]> rowGroups = query.getFloatRowDims();
            if (rowGroups != null) {
                for (Dimension[] group : rowGroups) {
                    areaValues.add(readFloatGroup(request, query, group));
                }
            }
            result.put(query.getAreaKey(), areaValues);
        }
        return result;
    }

    /**
     * The member combinations of one float row group that hold data, restricted to the members of
     * the row and column dimensions (and to the column section, when given).
     */
    private List<FloatValue> readFloatGroup(IKDOlapRequest request, IKDQuery query, Dimension[] group) {
        SelectCommandInfo command = new SelectCommandInfo();
        // The command selects exactly the group's dimensions, with money as its single measure.
        // Each row is therefore [money, member of dims[0], member of dims[1], and so on].
        String[] dims = Arrays.stream(group).map(Dimension::getNumber).toArray(String[]::new);
        command.addDims(dims);
        command.addMeasures(new String[]{FacTabFieldDefEnum.FIELD_MONEY.getField()});
        for (Dimension dimension : group) {
            addMemberFilter(command, dimension.getNumber(), dimension.getMembers());
        }
        // Column members to filter on, keyed by dimension number. The LinkedHashSet drops a member
        // that repeats across sections.
        Map<String, Set<String>> colFilter = new LinkedHashMap<>(8);
        List<Dimension> colDims = query.getFloatColDims();
        if (query.getFloatColSection() != null && colDims != null) {
            // each section holds one member per column dimension, in the column dimensions' order
            for (Member[] section : query.getFloatColSection()) {
                // For example, column dims [Period, Version] with sections [[P1, V1], [P2, V1]]
                // give Period {P1, P2} and Version {V1}.
                for (int j = 0; j < section.length && j < colDims.size(); j++) {
                    if (section[j] != null) {
                        colFilter.computeIfAbsent(colDims.get(j).getNumber(), k -> new LinkedHashSet<>()).add(section[j].getNumber());
                    }
                }
            }
        } else if (colDims != null) {
            for (Dimension dimension : colDims) {
                for (Member member : dimension.getMembers()) {
                    colFilter.computeIfAbsent(dimension.getNumber(), k -> new LinkedHashSet<>()).add(member.getNumber());
                }
            }
        }
        // Column dimensions that are also in the row group get no filter here, because the group's
        // own member filter already restricts them.
        colFilter.forEach((dim, members) -> {
            if (!Arrays.asList(dims).contains(dim)) {
                command.addFilter(dim, members.toArray(new String[0]));
            }
        });
        command.setExcludeNull(true);
        Set<FloatValue> values = new LinkedHashSet<>(16);
        for (Object[] row : read(request, command)) {
            // Rows with a null money value are skipped, although the command already excludes
            // nulls.
            if (row[0] == null) {
                continue;
            }
            String[] numbers = new String[dims.length];
            for (int i = 0; i < dims.length; i++) {
                // The index is offset by one because the money value sits at index 0.
                numbers[i] = row[i + 1] == null ? null : row[i + 1].toString();
            }
            values.add(new FloatValue(numbers));
        }
        return new ArrayList<>(values);
    }

    /**
     * Adds no filter when the member list is null or empty, which leaves that dimension
     * unrestricted.
     */
    private static void addMemberFilter(SelectCommandInfo command, String dimNumber, Iterable<Member> members) {
        if (members == null) {
            return;
        }
        List<String> numbers = new ArrayList<>(16);
        for (Member member : members) {
            numbers.add(member.getNumber());
        }
        if (!numbers.isEmpty()) {
            command.addFilter(dimNumber, numbers.toArray(new String[0]));
        }
    }

    /**
     * Gives a command without dimensions the request's dimensions, and fixes the dimensions
     * outside the request's scope to their members in the dimension map.
     */
    private void prepare(IKDOlapRequest request, SelectCommandInfo command, IKDOlapRequest.DimensionScope scope) {
        // A command without measures reads the money field.
        if (command.getMeasures() == null || command.getMeasures().isEmpty()) {
            command.addMeasures(new String[]{FacTabFieldDefEnum.FIELD_MONEY.getField()});
        }
        if (command.getDimensions() == null || command.getDimensions().isEmpty()) {
            command.addDims(dimensions(request, scope));
        }
        // Dimension-map entries for dimensions outside the request's own dimensions are pinned to
        // their single mapped member. Those already among the request's dimensions are not
        // filtered, since their members come back in the rows.
        Map<String, String> fixed = scope.getDimensionMap();
        if (fixed != null) {
            List<String> used = Arrays.asList(dimensions(request, scope));
            fixed.forEach((dim, member) -> {
                if (!used.contains(dim)) {
                    command.addFilter(dim, new String[]{member});
                }
            });
        }
    }

    /**
     * The dimensions of the request's cells: the scope's, else the dataset's, else the model's.
     */
    private static String[] dimensions(IKDOlapRequest request, IKDOlapRequest.DimensionScope scope) {
        if (scope.getUseDimension() != null && scope.getUseDimension().length > 0) {
            return scope.getUseDimension();
        }
        // The model cache is looked up only when the scope names no dimensions.
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(request.getModelId());
        if (request.getDatasetId() != null) {
            return modelCache.getDimensionNums(request.getDatasetId());
        }
        return modelCache.getModelobj().getDimensionNums();
    }

    private static String cubeNumber(IKDOlapRequest request) {
        // Both reading and writing call this, so a request without a model id fails before any
        // connection opens.
        if (request.getModelId() == null) {
            throw new KDBizException("olap request without model.");
        }
        return ModelCacheContext.getOrCreate(request.getModelId()).getModelobj().getCubeNumber();
    }

    /**
     * Runs a select and returns its rows: the measures first, then the member numbers in the
     * order of the command's dimensions.
     */
    private List<Object[]> read(IKDOlapRequest request, SelectCommandInfo command) {
        List<Object[]> rows = new ArrayList<>(16);
        OlapConnection conn = null;
        OlapDataReader reader = null;
        try {
            conn = EbOlapServiceHelper.getOlapConnection(cubeNumber(request));
            conn.Open();
            reader = new OlapCommand(conn, command).ExecuteReader();
            // Each row array has one slot for every dimension and measure column, and getValues
            // fills it in the reader's order.
            int width = command.getDimensions().size() + command.getMeasures().size();
            while (reader.next()) {
                Object[] values = new Object[width];
                reader.getValues(values);
                rows.add(values);
            }
        } finally {
            // The reader closes before its connection, and both close even when the query throws.
            ShrekOlapUtils.close(reader);
            ShrekOlapUtils.close(conn);
        }
        return rows;
    }

    private void write(IKDOlapRequest request, boolean increment) {
        IKDOlapRequest.OlapData data = request.getOlapData();
        List<IKDCell> cells = data.getCells();
        // An empty cell list returns without opening a connection.
        if (cells.isEmpty()) {
            return;
        }
        String[] used = dimensions(request, data);
        List<String> dims = new ArrayList<>(Arrays.asList(used));
        // Dimensions from the map that are outside the request's dimensions are appended after
        // them, and their members are kept in the same order. For example, used [Entity, Account]
        // with map {Entity: E1, Year: FY} gives dims [Entity, Account, Year] and fixed members
        // [FY].
        List<String> fixedMembers = new ArrayList<>(4);
        if (data.getDimensionMap() != null) {
            data.getDimensionMap().forEach((dim, member) -> {
                if (!dims.contains(dim)) {
                    dims.add(dim);
                    fixedMembers.add(member);
                }
            });
        }
        SaveCommandInfo info = new SaveCommandInfo();
        info.setDimensions(dims.toArray(new String[0]));
        info.setMeasures(new String[]{FacTabFieldDefEnum.FIELD_MONEY.getField()});
        // With increment set, the values add to those stored, as saveByAdd needs. Without it they
        // replace the stored values, as save needs.
        info.setIncrement(increment);
        OlapConnection conn = null;
        try {
            conn = EbOlapServiceHelper.getOlapConnection(cubeNumber(request));
            conn.Open();
            OlapDataWriter writer = new OlapCommand(conn, info).CreateWriter();
            for (IKDCell cell : cells) {
                String[] numbers = cell.getMeta().getNumber();
                // Row layout: the value pair at 0, then the cell's numbers from 1, then the fixed
                // members. In the example above this is [pair, entity, account, FY].
                Object[] values = new Object[dims.size() + 1];
                Object value = cell.getValue() == null ? null : cell.getValue().getValue();
                values[0] = new ValuePair(null, value);
                // At most used.length numbers are copied, so extra numbers cannot overwrite the
                // fixed-member slots.
                System.arraycopy(numbers, 0, values, 1, Math.min(numbers.length, used.length));
                for (int i = 0; i < fixedMembers.size(); i++) {
                    // Goes to slot used.length + 1 + i, which is 3 for the first fixed member in
                    // the example.
                    values[used.length + 1 + i] = fixedMembers.get(i);
                }
                writer.setValues(values);
            }
            // Flushes once after all cells are set. This happens inside the try, so the connection
            // closes only after the flush.
            writer.flush();
        } finally {
            ShrekOlapUtils.close(conn);
        }
    }
}
