/*
 * Turns a tree of check conditions into a BitSet of matching row indexes for the rows in the
 * evaluation context. evaluate dispatches on the node type and recurses through all, any and not
 * nodes. Leaves are passed to the operator function that OperatorRegistry returns for the leaf's
 * operator. A leaf naming a variable that is absent from the context, or an operator without a
 * function, yields an empty set and so matches no row.
 */
package net.ralsania.cdisc.core.exec;

import java.lang.System.Logger.Level;
import java.util.BitSet;

import lombok.experimental.UtilityClass;

import net.ralsania.cdisc.core.model.CheckCondition;
import net.ralsania.cdisc.core.model.CheckConditionAll;
import net.ralsania.cdisc.core.model.CheckConditionAny;
import net.ralsania.cdisc.core.model.CheckConditionConstant;
import net.ralsania.cdisc.core.model.CheckConditionLeaf;
import net.ralsania.cdisc.core.model.CheckConditionNot;

/*
  Evaluates check conditions using the OperatorRegistry.
  Returns a BitSet where set bits indicate matching rows.
*/
@UtilityClass
public class CheckEvaluator {

  private static final System.Logger LOGGER = System.getLogger(CheckEvaluator.class.getName());

  public BitSet evaluate(CheckCondition condition, EvaluationContext ctx) {
    return switch (condition) {
      case CheckConditionAll all -> evaluateAll(all, ctx);
      case CheckConditionAny any -> evaluateAny(any, ctx);
      case CheckConditionNot not -> evaluateNot(not, ctx);
      case CheckConditionLeaf leaf -> evaluateLeaf(leaf, ctx);
      // A true constant sets bits 0 to rowCount-1, while a false one matches nothing.
      case CheckConditionConstant c -> {
        if (c.value()) {
          var bs = new BitSet(ctx.rowCount());
          bs.set(0, ctx.rowCount());
          yield bs;
        }
        yield new BitSet();
      }
    };
  }

  private BitSet evaluateAll(CheckConditionAll all, EvaluationContext ctx) {
    var result = new BitSet(ctx.rowCount());
    // Starting full means a node with no children matches every row, and each child then narrows
    // the set by AND.
    result.set(0, ctx.rowCount()); // Start with all true

    for (var child : all.getConditions()) {
      result.and(evaluate(child, ctx));
    }
    return result;
  }

  private BitSet evaluateAny(CheckConditionAny any, EvaluationContext ctx) {
    // With no children the set stays empty, so nothing matches.
    var result = new BitSet(ctx.rowCount());

    for (var child : any.getConditions()) {
      result.or(evaluate(child, ctx));
    }
    return result;
  }

  private BitSet evaluateNot(CheckConditionNot not, EvaluationContext ctx) {
    var result = evaluate(not.getCondition(), ctx);
    // The flip is bounded by rowCount so no bits past the last row get set: with 3 rows, a child
    // result of {1} becomes {0,2}.
    result.flip(0, ctx.rowCount());
    return result;
  }

  private BitSet evaluateLeaf(CheckConditionLeaf leaf, EvaluationContext ctx) {
    // Used only to tag log messages.
    var contextRuleId = ctx.getRuleId() != null ? ctx.getRuleId() : "?";

    // A variable reference that is not in the context cannot match any row.
    if (ValueResolver.isVariableReference(leaf) && !ctx.getVariables().containsKey(leaf.getName())) {
      LOGGER.log(Level.DEBUG, "[{0}] Variable {1} not in context, returning empty BitSet", contextRuleId, leaf.getName());
      return new BitSet();
    }

    var op = leaf.getCheckOperator();
    if (op == null) {
      LOGGER.log(Level.WARNING, "[{0}] Unknown operator: {1}", contextRuleId, leaf.getOperator());
      return new BitSet();
    }

    var fn = OperatorRegistry.get(op);
    if (fn == null) {
      LOGGER.log(Level.WARNING, "[{0}] Unimplemented operator: {1}", contextRuleId, op);
      return new BitSet();
    }

    return fn.evaluate(ctx, leaf);
  }
}
