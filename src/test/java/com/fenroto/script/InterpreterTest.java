/*
 * Runs scripts through Interpreter against a proxy ScriptProcessor that keeps the script state in
 * a field and, on each call, records the second argument and pauses the run. Each test packs its
 * lines into a gzip file under script/ on the class path, starts it and reads results from the
 * globals x9 stores; a key never stored reads 0.
 */
package com.fenroto.script;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.util.Vector;
import java.util.zip.GZIPOutputStream;
import org.junit.Before;
import org.junit.Test;

/**
 * The script language's rules, run by Interpreter on script files packed as the game packs them
 * (gzip of one writeUTF record per line) and read from /script/ on the class path.
 */
public class InterpreterTest {
	private byte state;
	private final Vector<Integer> hostCalls = new Vector<Integer>();
	private Interpreter interpreter;

	@Before
	public void setUp() {
		Interpreter.globalValueHT.clear();
		ScriptProcessor host = (ScriptProcessor) Proxy.newProxyInstance(
				getClass().getClassLoader(), new Class[] { ScriptProcessor.class },
				new InvocationHandler() {
					public Object invoke(Object p, java.lang.reflect.Method m, Object[] a) {
						if (m.getName().equals("setScriptState")) {
							// The tests expect 1 after starting a file with no code, 2 while a
							// host call has paused the run, and 4 once a run has ended.
							state = (Byte) a[0];
						} else if (m.getName().equals("getScriptState")) {
							return state;
						} else if (m.getName().equals("call")) {
							// For x27 the recorded number is 0x27; pausing lets the test inspect
							// the run mid-script.
							hostCalls.add((Integer) a[1]);
							interpreter.pause();
						}
						return null;
					}
				});
		interpreter = new Interpreter(host);
	}

	/** Packs the lines as a script file and runs it; the variables end up in x9 globals. */
	private void run(String name, String... lines) throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(new GZIPOutputStream(bytes));
		for (String line : lines) {
			out.writeUTF(line);
		}
		out.close();
		File dir = new File(getClass().getResource("/").toURI().getPath(), "script");
		dir.mkdirs();
		FileOutputStream f = new FileOutputStream(new File(dir, name));
		f.write(bytes.toByteArray());
		f.close();
		interpreter.startScript("/script/" + name);
	}

	private int global(String key) {
		return Interpreter.getValue(key).getVal();
	}

	@Test
	public void assignmentKeepsItsTypeAndConcatenates() throws Exception {
		run("types.s", "a=5", "s=\"n=\"+a", "b=true", "x9(\"len\",x8(s))", "a=\"text\"",
				"x9(\"after\",1)");
		// s is the text n=5, so x8 gives 3.
		assertEquals(3, global("len"));
		// Giving a an Str after an Int is a data type error: the script ends there.
		assertEquals(0, global("after"));
		assertEquals(4, state);
	}

	@Test
	public void arithmeticHonoursPrecedenceParenthesesAndUnaryMinus() throws Exception {
		run("arith.s", "a=2+3*4", "b=(2+3)*4", "c=-3+10", "d=10-2-3", "x9(\"a\",a)",
				"x9(\"b\",b)", "x9(\"c\",c)", "x9(\"d\",d)", "x9(\"e\",a*2 // comment)",
				"x9(\"f\",a/4+1)");
		// Multiplication binds first, so 2+3*4 = 14; 10-2-3 goes left to right, giving 5; e is
		// 14*2 = 28 with the // comment dropped; f is 14/4+1 = 4 by integer division.
		assertEquals(14, global("a"));
		assertEquals(20, global("b"));
		assertEquals(7, global("c"));
		assertEquals(5, global("d"));
		assertEquals(28, global("e"));
		assertEquals(4, global("f"));
	}

	@Test
	public void comparisonsAndLogic() throws Exception {
		run("logic.s", "a=3", "if a>=3&a<>4|false", "x9(\"and\",1)", "endif", "if !(a<3)",
				"x9(\"not\",1)", "endif", "if a+1=4", "x9(\"sum\",1)", "endif", "if a<=2",
				"x9(\"le\",1)", "endif");
		// With a=3 the & and | parts give true, a+1=4 compares inside if, and a<=2 is false, so le
		// is never stored.
		assertEquals(1, global("and"));
		assertEquals(1, global("not"));
		assertEquals(1, global("sum"));
		assertEquals(0, global("le"));
	}

	@Test
	public void ifElseTakesOneBranchAndNests() throws Exception {
		run("ifelse.s", "a=1", "if a=2", "x9(\"r\",1)", "else", "if a=1", "x9(\"r\",2)",
				"else", "x9(\"r\",3)", "endif", "endif", "x9(\"done\",1)");
		// a=1 fails the outer test, so its else runs, where the inner if a=1 holds and r becomes
		// 2.
		assertEquals(2, global("r"));
		assertEquals(1, global("done"));
	}

	@Test
	public void whileLoopRepeatsUntilFalse() throws Exception {
		run("while.s", "i=0", "sum=0", "while i<5", "sum=sum+i", "i=i+1", "loop",
				"x9(\"sum\",sum)", "x9(\"i\",i)");
		// The body runs for i = 0 to 4, summing to 10, and the loop leaves with i at 5.
		assertEquals(10, global("sum"));
		assertEquals(5, global("i"));
	}

	@Test
	public void arraysHoldValuesByIndex() throws Exception {
		run("array.s", "m[2][3]", "m[1][2]=7", "m[0][0]=m[1][2]+1", "v[4]", "x9(\"len\",x4(v))",
				"x9(\"a\",m[1][2])", "x9(\"b\",m[0][0])");
		// x4(v) gives v's declared length of 4, and m[0][0] takes m[1][2]+1 = 8.
		assertEquals(4, global("len"));
		assertEquals(7, global("a"));
		assertEquals(8, global("b"));
	}

	@Test
	public void builtInFunctions() throws Exception {
		run("builtin.s", "x9(\"min\",x2(5,3))", "x9(\"max\",x3(5,3))", "x9(\"abs\",x5(-4))",
				"x9(\"mod\",x7(17,5))", "x9(\"rnd\",x6(2,3))", "x9(\"same\",x6(4,4))",
				"x9(\"got\",xa(\"mod\")+1)");
		// x6(2,3) and x6(4,4) each have one possible result, 2 and 4; xa reads back the stored
		// mod, 2, so got is 3.
		assertEquals(3, global("min"));
		assertEquals(5, global("max"));
		assertEquals(4, global("abs"));
		assertEquals(2, global("mod"));
		assertEquals(2, global("rnd"));
		assertEquals(4, global("same"));
		assertEquals(3, global("got"));
	}

	@Test
	public void hostFunctionPausesAndTheRunResumesWithItsVariables() throws Exception {
		run("host.s", "a=4", "x27(\"n\",\"t\",\"h\",true)", "x9(\"a\",a)", "ret", "x9(\"b\",1)");
		// The run paused inside x27 with state 2, before x9 stored a, so a still reads 0.
		assertEquals(0x27, (int) hostCalls.get(0));
		assertEquals(2, state);
		assertEquals(0, global("a"));
		// Setting state 3 and calling continueProcess resumes the run with its local a still 4;
		// ret then ends the run, so b is never stored.
		state = 3;
		interpreter.continueProcess();
		assertEquals(4, global("a"));
		assertEquals(0, global("b"));
		assertEquals(4, state);
	}

	@Test
	public void errorsEndTheScript() throws Exception {
		// x7(1,0) is modulo by zero, an error that ends the run with state 4.
		run("mod0.s", "x9(\"m\",x7(1,0))", "x9(\"after\",1)");
		assertEquals(0, global("after"));
		assertEquals(4, state);
		run("novar.s", "a=b+1", "x9(\"after\",1)");
		assertEquals(0, global("after"));
	}

	@Test
	public void missingScriptLoadsNothing() {
		interpreter.startScript("/script/none.s");
		// No code: the run stays in state 1 and nothing is saved.
		assertEquals(1, state);
		assertNull(Interpreter.getAllValues());
		assertTrue(hostCalls.isEmpty());
	}
}
