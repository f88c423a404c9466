/*
 * Runs budget formula expressions against an OLAP connection. Each execute overload funnels into
 * the variant taking a model cache and a list. That variant opens the connection, asks
 * ScriptBuildFactory for a parser per expression, and either lets the parser run its own work or
 * sends each of the parser's CommandInfo objects through executeCommand as an OlapCommand compute.
 * The connection is closed in a finally block whether or not a step fails, and the first failure
 * is logged and rethrown, which stops the remaining expressions.
 */
package kd.epm.eb.business.expr.command;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.olap.dataSources.CommandInfo;
import kd.bos.olap.dataSources.OlapCommand;
import kd.bos.olap.dataSources.OlapConnection;
import kd.epm.eb.business.expr.command.face.ScriptParse;
import kd.epm.eb.business.expr.command.impl.ScriptBuildFactory;
import kd.epm.eb.business.expr.face.IExpress;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.olapdao.ConnectionManager;
import kd.epm.eb.common.shrek.util.ShrekIdCodeUtils;
import kd.epm.eb.common.utils.LogUtils;

public final class ScriptCommand
{
    private final LogUtils log;

    /** olap conn **/
    private final OlapConnection conn;

    protected OlapConnection getConn()
    {
        return conn;
    }

    protected IModelCacheHelper getModel(Long modelId)
    {
        return ModelCacheContext.getOrCreate(modelId);
    }

    /**
     * Each call returns a new command bound to the given connection; a null connection is accepted
     * here and only rejected by verify once a non-empty list is executed.
     */
    public static ScriptCommand getIntance(OlapConnection conn)
    {
        return new ScriptCommand(conn);
    }

    private ScriptCommand(OlapConnection conn)
    {
        this.conn = conn;
        this.log = LogUtils.getInstance(ScriptCommand.class);
    }

    protected void verify()
    {
        if (getConn() == null)
        {
            throw new KDBizException(ResManager.loadKDString("Olap数据源为空", "ScriptCommand_0",
                    "epm-eb-business", new Object[0]));
        }
    }



    /**
     * 执行表达式集合
     *
     * @param expr
     *            AccountExpr AggregateExpr or ReportExpr
     */
    public void execute(Long modelId, IExpress expr)
    {
        // A null or zero model id, or a null expression, is ignored silently rather than reported.
        if (modelId == null || modelId.longValue() == 0 || expr == null)
        {
            return;
        }

        List<IExpress> expres = new ArrayList<IExpress>(16);
        expres.add(expr);

        execute(getModel(modelId), expres);
    }

    /**
     * 执行表达式集合
     *
     * @param expres
     *            AccountExpr AggregateExpr or ReportExpr
     */
    public void execute(Long modelId, List<IExpress> expres)
    {
        // The model id is passed to the cache lookup without the null or zero check that the
        // single-expression overload makes.
        execute(getModel(modelId), expres);
    }

    /**
     * 执行表达式集合
     *
     * @param expr
     *            AccountExpr AggregateExpr or ReportExpr
     */
    public void execute(IModelCacheHelper modelCacheHelper, IExpress expr)
    {
        if (modelCacheHelper == null || expr == null)
        {
            return;
        }

        List<IExpress> expres = new ArrayList<IExpress>(16);
        expres.add(expr);

        execute(modelCacheHelper, expres);
    }

    /**
     * 执行表达式集合
     *
     * @param expres
     *            AccountExpr AggregateExpr or ReportExpr
     */
    public void execute(IModelCacheHelper modelCacheHelper, List<IExpress> expres)
    {
        log.info("budget-script-log : ", "begin execute scripts.");
        if (expres == null || expres.isEmpty())
        {
            log.info("budget-script-log : ", "end execute scripts. scripts size is null or 0");
            return;
        }
        // The connection check comes after the empty-list return, so an empty batch finishes
        // without needing a connection.
        verify();

        try
        {
            // One open connection serves the whole batch, so commands from every expression run on
            // it in list order.
            getConn().Open();
            ScriptParse parse = null;

            for (IExpress expr : expres)
            {
                parse = ScriptBuildFactory.build(expr, modelCacheHelper);
                parse.parse();
                // A parser that runs its own work has its getCommands never read.
                if (parse.hasExecute())
                {// 由解析器自行执行脚本
                    try
                    {
                        parse.execute();
                    }
                    catch (Throwable ex)
                    {
                        log.error("budget-script-log : ",
                                "excute script(" + expr.toString() + "), result: failure, spendtime ", ex);
                        // Rethrowing aborts the remaining expressions and commands; the finally
                        // block still closes the connection.
                        throw ex;
                    }
                    continue;
                }
                List<CommandInfo> commands = parse.getCommands();
                // A parser that produced no commands, such as an account parser whose expression
                // has no formulas, is skipped.
                if (commands == null || commands.isEmpty())
                {
                    continue;
                }
                for (CommandInfo command : commands)
                {
                    try
                    {
                        executeCommand(command);

                        log.info("budget-script-log : ", command.toString());
                    }
                    catch (Throwable ex)
                    {
                        log.error("budget-script-log : ",
                                "excute script(" + command.toString() + "), result: failure, spendtime ", ex);
                        throw ex;
                    }
                }
            }
        }
        finally
        {
            if (getConn() != null)
            {
                getConn().Close();
            }
        }
        log.info("budget-script-log : ", "end execute scripts. scripts size =" + expres.size());
    }

    /**
     * 执行script
     * @param command
     */
    private void executeCommand(CommandInfo command)
    {
        if (command == null)
        {
            return;
        }
        // Trace ids are attached just before the command is wrapped and executed, on every
        // command, including ones that already received them when built.
        ShrekIdCodeUtils.setTraceInfo(command, ShrekIdCodeUtils.getDefaultIdCodes(null));
        OlapCommand cmd = new OlapCommand(getConn(), command);
        cmd.executeCompute();
    }

    /**
     * Asks ConnectionManager for a connection, passing the cube name as both arguments.
     */
    public static OlapConnection getOlapConnection(String cube){
        return ConnectionManager.getInstance().getConnection(cube,cube);
    }

}
