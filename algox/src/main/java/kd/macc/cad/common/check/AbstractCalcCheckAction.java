package kd.macc.cad.common.check;

/**
 * A check item of a calculation run. CalcCheckHelper creates the configured items and gives
 * them the run's context; the caller then runs each with execute().
 */
public abstract class AbstractCalcCheckAction {

    private CalcCheckContext context;

    public CalcCheckContext getContext() {
        return context;
    }

    public void setContext(CalcCheckContext context) {
        this.context = context;
    }

    /**
     * Runs the item against the context; getContext() stays null until setContext is called.
     */
    public abstract void execute();
}
