package com.fenroto.script;

import com.fenroto.common.GZIP;
import com.fenroto.common.Tool;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class Interpreter {

	private static final int	KEYWORD_IF	= 0;

	private static final int	KEYWORD_ELSE	= 1;

	private static final int	KEYWORD_ENDIF	= 2;

	private static final int	KEYWORD_WHILE	= 3;

	private static final int	KEYWORD_LOOP	= 4;

	private static final int	KEYWORD_SUB		= 5;

	private static final int	KEYWORD_RET		= 6;

	/**
	 * The space is one of these characters, so getFirstWord and the name scanning in parseInstruct
	 * stop at blanks.
	 */
	private static final String	STR_SYMBOL		= "+-*/><()=, []:&|!'";

	private static final String STR_NUMERIC		="0123456789";
	/**
	 * Indexes into STRS_ERR; the message is either printed by errout or put into a thrown
	 * exception.
	 */
	public static final int ERR_ILLEGAL=0;
	public static final int ERR_VAR=1;
	public static final int ERR_TYPE_INVALID=2;
	public static final int ERR_NOSUB=3;
	public static final int ERR_NO_VAR=4;
	public static final int ERR_PARA_CALC=5;
	public static final int ERR_PAESEPARA=6;
	public static final int ERR_NO_SRC=7;
	public static final int ERR_OPSYMB=8;
	public static final int ERR_ARR_OUT=9;
	public static final String[] STRS_ERR = {
		                        " Illegal statment ,"	      ,
								" Invalid variable name "     ,
								" Data type error "           ,
								" No such method "            ,
								" No such variable "          ,
								" Method parameter error "    ,
								" Parameter count error "     ,
								" Code not load yet "         ,
								" Operation symbol error  "  ,
								" Array out of bounds  "      ,                                             
								
							};

	/**
	 * callSub reads the rest of the name as a hex method number, so x1 is method 1 and xa is
	 * method 10.
	 */
	public static final String			FUNC_FLAG				= "x";

	/**
	 * Positions must match the KEYWORD_ codes, because _sub switches on them.
	 */
	private static final String[]	STRS_RESERVED	= {
			"if", "else", "endif", "while", "loop", "sub", "ret" };

	/**
	 * Index into srcCode of the line being run; a pause leaves it on the next unexecuted line,
	 * where continueProcess resumes.
	 */
	private int								instrucPointer;

	private boolean							bStarted;

	/**
	 * Read before each line; when it is set, _sub returns without calling finish.
	 */
	private boolean							bPause;

	private boolean							bFinished;

	private String[]						srcCode;

	private Hashtable						golbleVar;

	/**
	 * Makes the next _sub call use golbleVar as its local table; _sub clears it at once, so any
	 * later call gets a fresh table.
	 */
	private boolean							isTopCall;

	public ScriptProcessor					scriptProcessor;

	public Interpreter(ScriptProcessor processor) {
		this.scriptProcessor = processor;
	}

	/**
	 * srcCode is cleared before loading so that a failed load leaves it null and startProcess
	 * reports ERR_NO_SRC instead of running an earlier script. The script then runs synchronously
	 * with no environment.
	 */
	public void startScript(String path) {
		this.srcCode = null;
		this.load(path);
		instrucPointer = 0;
		scriptProcessor.setScriptState((byte) 1);
		bStarted = true;
		bPause = false;
		bFinished = false;
		this.startProcess(null);

	}

	/**
	 * Takes effect only between lines, because the flag is read at the top of the _sub loop.
	 */
	public void pause() {
		scriptProcessor.setScriptState((byte) 2);
		bPause = true;

	}

	/**
	 * Only acts when the processor reports state 3. Setting isTopCall makes _sub reuse golbleVar,
	 * so the variables set before the pause survive.
	 */
	public void continueProcess() {
		if (scriptProcessor.getScriptState() == 3) {
			bPause = false;
			scriptProcessor.setScriptState((byte) 1);
			isTopCall = true;
			_sub(null, instrucPointer);
		}

	}

	public void finish() {
		bStarted = false;
		bFinished = true;
		scriptProcessor.setScriptState((byte) 4);
	}

	/**
	 * readUTF strings are read until the data ends, and the EOFException is the normal end. An
	 * IOException while reading or inflating leaves srcCode as it was.
	 */
	private void load(String path) {
		InputStream in = Tool.getResourceAsStream(path);
		byte[] data = null;
		try {
			data = Tool.getBytesFromInput(in);
			data = GZIP.inflate(data);
		} catch (IOException e) {
			e.printStackTrace();
			data = null;
		}
		if (data != null) {
			ByteArrayInputStream bin = new ByteArrayInputStream(data);
			DataInputStream din = new DataInputStream(bin);
			Vector vCode = new Vector();
			String str;
			int count = 0;

			try {
				while (true) {
					str = din.readUTF();
					vCode.addElement(str);
					count++;
				}
			} catch (EOFException eofe) {

			} catch (IOException ioe) {
				ioe.printStackTrace();
			}

			try {
				din.close();
				bin.close();
			} catch (Exception e) {
				e.printStackTrace();
			}

			this.srcCode = new String[count];
			for (int i = 0; i < count; i++) {
				this.srcCode[i] = (String) vCode.elementAt(i);
			}
		}
	}

	public Object startProcess() {
		return startProcess(null);
	}

	/**
	 * Returns the value of the ret line that ended the run, or null. env keys are lower-cased
	 * because _getVar lowercases every name before lookup. A non-String key makes the cast throw,
	 * and the exception is passed to Tool.reportException.
	 */
	public Object startProcess(Hashtable env) {
		Object o = null;
		this.isTopCall = true;
		golbleVar = new Hashtable();
		try {
			if (srcCode == null) {
				errout(0, STRS_ERR[ERR_NO_SRC]);
			} else {
				if (env != null) {
					Enumeration e = env.keys();
					while (e.hasMoreElements()) {
						Object key = e.nextElement();
						Object val = env.get(key);
						String key1 = ((String) key).toLowerCase();
						golbleVar.put(key1, val);
					}
				}
				o = callSub(null, null);

			}
		} catch (Exception ex) {
			Tool.reportException(ex);
		}
		return o;
	}
	/**
	 * Runs from pointer until the end of srcCode, a sub line, a ret line, a pause or a finish.
	 * Block keywords work by moving instrucPointer onto the matching line; the increment at the
	 * bottom then steps past it.
	 */
	private Object _sub(Vector paraStack, int pointer) {
		this.instrucPointer = pointer;
		Hashtable localVar;
		if (isTopCall) {
			localVar = golbleVar;
			isTopCall = false;
		} else {
			localVar = new Hashtable();
		}

		while(instrucPointer<srcCode.length){
			// A pause() or finish() made during a library call takes effect once that line is
			// done; a pause returns without finish, so the state pause set stays.
			if (bFinished||bPause){
				if(bFinished)finish();
				return null;
			}
			try {
				String instruct = srcCode[instrucPointer];
				System.out.println(instrucPointer + " "+instruct);
				// Blank lines are skipped but still count in the line numbers errout prints.
				if (instruct.length() == 0) {
					instrucPointer++;
					continue;
				}
				String tmpHead;
				// Nesting depths for the block scans; each starts at 1, which stands for the block
				// of the current line.
				int countIf = 1;
				int countWhile = 1;
				Bool ib;
				Bool wb;	
				
				// The first word, lower-cased, picks the statement kind, so keywords are matched
				// without regard to case and only at the start of a line.
				switch (getKeywordCode(getFirstWord(instruct))) {
		            case KEYWORD_IF:
		            	// A condition that is not a Bool throws ClassCastException, which ends the
		            	// run.
		            	ib=(Bool)calcExpr(instruct.substring(STRS_RESERVED[KEYWORD_IF].length()),localVar);
		            	if(!ib.getVal()){									
									// Scans forward and counts nested if/endif. For if a>1 / if b
									// / endif / else / endif, the inner if raises the depth to 2
									// and its endif lowers it to 1, so the else at depth 1 is
									// taken. The pointer lands on that else and the increment
									// enters its branch. With no else, the endif that brings the
									// depth to 0 is taken.
									for(int i=instrucPointer+1;i<srcCode.length;i++){
										tmpHead=getFirstWord(srcCode[i]);
										if(tmpHead.equals(STRS_RESERVED[KEYWORD_IF]))countIf++;
										else if (tmpHead.equals(STRS_RESERVED[KEYWORD_ENDIF]))countIf--;
										if(tmpHead.equals(STRS_RESERVED[KEYWORD_ELSE])&&countIf==1){
											instrucPointer=i;
											break;
										}
										else if(tmpHead.equals(STRS_RESERVED[KEYWORD_ENDIF])&&countIf==0){
											instrucPointer=i;
											break;
										}
									}
								}		
						break;
		            case KEYWORD_ELSE:
		            	
		            	// Reached by running off the end of a true branch, so the scan jumps to
		            	// the endif that closes this block and the else branch is skipped.
		            	for(int i=instrucPointer+1;i<srcCode.length;i++){
							tmpHead=getFirstWord(srcCode[i]);
							if(tmpHead.equals(STRS_RESERVED[KEYWORD_IF]))countIf++;
							else if (tmpHead.equals(STRS_RESERVED[KEYWORD_ENDIF]))countIf--;
							if(tmpHead.equals(STRS_RESERVED[KEYWORD_ENDIF])&&countIf==0){
								instrucPointer=i;
								break;
							}
						}
						break;		            
		            case KEYWORD_ENDIF:
						break;
		            case KEYWORD_WHILE:
		            	// The condition is tested on every pass. When it is false, the scan counts
		            	// nested while/loop pairs and lands on the matching loop, so execution
		            	// goes on after that loop line.
		            	wb=(Bool)calcExpr(instruct.substring(STRS_RESERVED[KEYWORD_WHILE].length()),localVar);
		            	if(!wb.getVal()){									
									for(int i=instrucPointer+1;i<srcCode.length;i++){
										tmpHead=getFirstWord(srcCode[i]);
										if(tmpHead.equals(STRS_RESERVED[KEYWORD_WHILE]))countWhile++;
										else if (tmpHead.equals(STRS_RESERVED[KEYWORD_LOOP]))countWhile--;
										if(tmpHead.equals(STRS_RESERVED[KEYWORD_LOOP])&&countWhile==0){
											instrucPointer=i;
											break;
										}
									}
								}	
		            	break;
		            case KEYWORD_LOOP:
		            	
		            	// Scans backward to the matching while; loop lines raise the depth and
		            	// while lines lower it. The pointer is set one line before the while so
		            	// that the increment lands on it and the condition is tested again: a
		            	// while at 3 with its loop at 9 sets 2, then 3.
		            	for(int i=instrucPointer-1;i>=0;i--){
							tmpHead=getFirstWord(srcCode[i]);
							if(tmpHead.equals(STRS_RESERVED[KEYWORD_WHILE]))countWhile--;
							else if (tmpHead.equals(STRS_RESERVED[KEYWORD_LOOP]))countWhile++;
							if(tmpHead.equals(STRS_RESERVED[KEYWORD_WHILE])&&countWhile==0){
								instrucPointer=i-1;
								break;
							}
						}
		            	break;
		            	
		            case KEYWORD_SUB:
		            	return null;
		            	
		            case KEYWORD_RET:
		            	// finish() runs before the value is computed. The text after the first
		            	// space is evaluated, and a bare ret gives null.
		            	finish();
		            	return (instruct.length()>(STRS_RESERVED[KEYWORD_RET].length()))?calcExpr(instruct.substring(instruct.indexOf(" ")),localVar):null;
		            default:	            		
						// The first of '(', '=' or '[' in the line picks the kind. a[i]=v stores
						// into an array, x0(a) is a call whose result is dropped, and a=x2(1,2) is
						// an assignment because '=' comes first. A line with none of these is
						// reported and the run goes on.
						if (isArr(instruct)) {
							_setArr(instruct, localVar);
						}
						else if (isSubCall(instruct)) {							
							callSub(instruct, localVar);							
						}
						else if (isVar(instruct)) {
							_setVar(instruct, localVar);
						}
						else {
							errout(instrucPointer, STRS_ERR[ERR_ILLEGAL]);
						}
		            }
			} catch (Exception ex) {
				// The break skips the increment, so any failure ends the run through finish().
				errout(instrucPointer, STRS_ERR[ERR_ILLEGAL]+ex.getMessage());
				ex.printStackTrace();
				break;
			}
			instrucPointer++;
		}
		finish();
		return null;
		
		
		
	}

	/**
	 * While (n<3) gives while and x1(a) gives x1; a line that starts with a symbol gives an empty
	 * word.
	 */
	private String getFirstWord(String instruct) {
		String s = instruct.trim();
		StringBuffer tsb = new StringBuffer();
		for (int i = 0; i < s.length(); i++) {
			if (isSymbol(s.charAt(i)))
				break;
			tsb.append(s.charAt(i));
		}
		return tsb.toString().trim().toLowerCase();
	}

	/**
	 * index of the reserved keyword, or -1 if the word is none
	 * 
	 * @param s
	 * @return
	 */
	private int getKeywordCode(String s) {
		if (s == null || s.length() == 0)
			return -1;
		for (int i = 0; i < STRS_RESERVED.length; i++) {
			if (s.equals(STRS_RESERVED[i]))
				return i;
		}
		return -1;
	}


	private boolean isSubCall(String s) {
		return (getInstructType(s) == '(');
	}

	private boolean isVar(String s) {

		return (getInstructType(s) == '=');

	}

	private boolean isArr(String s) {
		return (getInstructType(s) == '[');
	}

	private char getInstructType(String instruct) {

		for (int i = 0; i < instruct.length(); i++) {
			if ("(=[".indexOf(instruct.charAt(i)) >= 0) {
				return instruct.charAt(i);
			}
		}
		return 0;
	}

	private boolean isSymbol(char ch) {
		return (STR_SYMBOL.indexOf(ch) >= 0);
	}
	private boolean isNumeric(char ch) {
		return (STR_NUMERIC.indexOf(ch) >= 0);
	}
	/**
	 * ASCII letters only, so a name must begin with a-z or A-Z; any character not in STR_SYMBOL
	 * may follow.
	 */
	private boolean isLetter(char ch) {
		return ((ch >= 'a' && ch <= 'z')||(ch >= 'A' && ch <= 'Z'));
	}

	/**
	 * Spaces outside quotes are dropped. A quoted string stays one token with its quotes, and >=,
	 * <= and <> each become one token. A name followed by [..] or (..) stays one token, commas
	 * included, so calls and array reads reach preCalc whole. a = b+12 >= x3(c, 1) gives a, =, b,
	 * +, 12, >=, x3(c, 1).
	 */
	private Vector parseInstruct(String s) {
		Vector stack = new Vector();
		int leftQ;
		int len = s.length();
		char ch;
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < s.length(); i++) {
			ch = s.charAt(i);
			if (ch == ' ')
				continue;
			// A '//' ends tokenizing; the rest of the line is ignored. A single '/' divides.
			if (ch == '/' && i + 1 < len && s.charAt(i + 1) == '/') {
				break;
			} else if (ch == '"') {
				// Copies up to and including the closing quote; an unclosed quote takes the rest
				// of the line.
				sb.append(ch);
				i++;
				for (; i < s.length(); i++) {
					ch = s.charAt(i);
					sb.append(ch);
					if (ch == '"')
						break;
				}
			} else if (isSymbol(ch)) {
				sb.append(ch);
				if (ch == '>') {
					if (i + 1 < len && s.charAt(i + 1) == '=') {
						sb.append(s.charAt(i + 1));
						i++;
					}
				} else if (ch == '<') {
					if (i + 1 < len
							&& (s.charAt(i + 1) == '=' || s.charAt(i + 1) == '>')) {
						sb.append(s.charAt(i + 1));
						i++;
					}

				}
			} else if (isLetter(ch)) {
				for (; i < s.length(); i++) {
					ch = s.charAt(i);					
					if (isSymbol(ch)){
						break;
					}					
					
					sb.append(ch);
				}
				// Skips blanks so that spaces may separate a name from its bracket.
				for (; i < s.length(); i++) {
					ch = s.charAt(i);
					if (ch != ' ') {
						break;
					}
				}
				// Copies the bracket text while leftQ tracks the depth, until an operator
				// character appears outside all brackets. The ':' stop ends the token before the
				// ':' that _setArr checks for.
				if (ch == '[') {
					leftQ = 0;
					do {
						if(ch=='[')leftQ++;
						if(ch==']')leftQ--;
						sb.append(ch);
						i++;
						if (i >= s.length()) {
							break;
						}
						ch = s.charAt(i);				
					} while ("+-*/,)=:><".indexOf(ch) < 0|| leftQ>0);
				}
				else if (ch == '(') {
					// Copies through the ')' that balances the first '(', or to the end of the
					// line.
					leftQ = 0;
					do {
						ch = s.charAt(i);
						if (ch == '(')
							leftQ++;
						if (ch == ')')
							leftQ--;
						sb.append(ch);
						i++;
					} while (	leftQ > 0&& i<s.length());
				}
				// Steps back one so that the for-loop increment lands on the first character not
				// yet used.
				i--;

			} else if(isNumeric(ch)) {
				for (; i < s.length(); i++) {
					ch = s.charAt(i);
					if (isSymbol(ch)) {
						i--;
						break;
					}
					sb.append(ch);
				}
			}
			vPushBack(stack, sb.toString());
			sb.setLength(0);
		}
		
		return stack;
	}

	/**
	 * ip + 1 is added as ints before the string join, so ip 4 prints 5 : followed by the message.
	 */
	private void errout(int ip, String s) {
		System.out.println(ip + 1 + " : " + s);
	}

	private boolean isStr(Object o) {
		return o instanceof Str;
	}

	private boolean isInt(Object o) {
		return o instanceof Int;
	}

	private boolean isArr(Object o) {
		return o instanceof Array;
	}

	private boolean isBool(Object o) {
		return o instanceof Bool;
	}

	private boolean isSymb(Object o) {
		return o instanceof Symb;
	}

	/**
	 * Returns null for an empty vector instead of throwing.
	 */
	public final static Object vPopFront(Vector v) {
		Object o;
		if (v.size() <= 0)
			o = null;
		else {
			o = v.firstElement();
			if (v.size() > 0)

				v.removeElementAt(0);
		}
		return o;
	}

	public final static Object vPopBack(Vector v) {
		Object o;
		if (v.size() <= 0)
			o = null;
		else {
			o = v.lastElement();
			if (v.size() > 0)
				v.removeElementAt(v.size() - 1);
		}
		return o;
	}

	/**
	 * A missing value gives 0 here, false in vPopBooleanBack and null in vPopStringBack; a value
	 * of another type throws ClassCastException.
	 */
	public final static int vPopIntBack(Vector v) {
		Object ob = vPopBack(v);
		return (ob == null) ? 0 : ((Int) ob).getVal();
	}

	public final static boolean vPopBooleanBack(Vector v) {
		Object ob = vPopBack(v);
		return (ob == null) ? false : ((Bool) ob).getVal();
	}

	public final static String vPopStringBack(Vector v) {
		Object ob = vPopBack(v);
		return (ob == null) ? null : ((Str) ob).getVal();
	}

	/**
	 * callSub builds parameter lists with this, so the first argument ends up last and the first
	 * vPopBack returns it.
	 */
	public final static void vPushFront(Vector v, Object o) {
		v.insertElementAt(o, 0);
	}

	public final static void vPushBack(Vector v, Object o) {
		v.addElement(o);
	}

	/**
	 * Looks in the given table first, then in golbleVar. null means the name is unset, since a
	 * Hashtable holds no null values.
	 */
	private Object _getVar(String name, Hashtable localVar) {
		String s = name.toLowerCase();

		Object value = localVar.get(s);
		if (value == null)
			value = golbleVar.get(s);
		return value;
	}

	/**
	 * The value comes from the text after the first '=', and the second token must begin with '='.
	 * A name that already exists in either table must keep its type, so giving a Str to an Int
	 * variable throws ERR_TYPE_INVALID. A null result, as from a call that returns nothing,
	 * changes nothing. Any new value is stored in varList.
	 */
	private void _setVar(String instruct, Hashtable varList) throws Exception {
		String exprStr = instruct.substring(instruct.indexOf('=') + 1);
		Vector expr = parseInstruct(instruct);

		String varName = (String) vPopFront(expr);
		varName = varName.toLowerCase();

		Object varValue = _getVar(varName, varList);

		if (((String) vPopFront(expr)).charAt(0) != '=') {
			throw new Exception(STRS_ERR[ERR_VAR]);
		}
		Object newVarValue = calcExpr(exprStr, varList);
		if (newVarValue != null) {
			if (varValue == null) {
				varList.put(varName, newVarValue);
			} else {
				if ((isStr(newVarValue) && isStr(varValue))
						|| (isInt(newVarValue) && isInt(varValue))
						|| (isBool(newVarValue) && isBool(varValue))
						|| (isArr(newVarValue) && isArr(varValue))) {
					varList.put(varName, newVarValue);
				} else {
					throw new Exception(STRS_ERR[ERR_TYPE_INVALID]);
				}
			}
		}
	}

	/**
	 * cType gets one bit for each kind of value seen: 1 Int, 2 Str, 4 Bool, 8 Array, 16 a Symb
	 * whose isLogicOp is true. Ints alone are summed. A Str with no logic symbol is joined. Bools
	 * or logic symbols with no Str or Array are evaluated logically, and Arrays alone give the
	 * last value. Any other mix, or no value at all, throws ERR_ILLEGAL. For example, "n=" + 5
	 * sets bits 1 and 2 and is joined.
	 */
	Object calcExpr(String exprStr, Hashtable varList) throws Exception {
		Object resultDt;
		Vector expr = parseInstruct(exprStr);		
		expr = preCalc(expr, varList);
		Object ob;
		
		int cType = 0;
		int mode = -1;
		for (int i = 0; i < expr.size(); i++) {
			ob = expr.elementAt(i);
			if (isStr(ob))
				cType |= 2;
			else if (isSymb(ob)) {
				if (((Symb) ob).isLogicOp())
					cType |= 16;
			}
			else if (isBool(ob))
				cType |= 4;
			else if (isArr(ob))
				cType |= 8;
			else if (isInt(ob))
				cType |= 1;
		}
	
		if ((cType & 1) != 0 && (cType & 2) == 0 && (cType & 8) == 0
				&& (cType & 4) == 0 && (cType & 16) == 0)
			mode = 1;
		else if ((cType & 2) != 0 && (cType & 16) == 0)
			mode = 2;
		else if ((cType & 4) != 0 || (cType & 16) != 0) {
			if ((cType & 2) == 0 && (cType & 8) == 0)
				mode = 4;

		} else if ((cType & 8) != 0) {
			if ((cType & 2) == 0 && (cType & 1) == 0 && (cType & 4) == 0
					&& (cType & 16) == 0)
				mode = 8;
		}

		switch (mode) {
		case 1:
			// Each call folds part of the front of the list, so repeating until one value is left
			// completes the sum.
			while (expr.size() > 1)
				calcExprNumImpl(expr);
			resultDt = vPopBack(expr);
			break;
		case 2:
			calcExprStrImpl(expr);
			resultDt = vPopBack(expr);
			break;
		case 4:
			Object token;
			Symb symb;
			Vector logicElems = new Vector();
			Vector arithElems = new Vector();
			int leftQ;
			int rightQ;
			Object nextToken;
			Symb nextSymb;
			byte opType;
			// A comparison's operands may be sums, so both sides are folded to single Ints first.
			// With a = 4, a+1>3&ok becomes 5 > 3 & ok before calcExprLgcImpl runs.
			while (expr.size() > 0) {
				token = vPopFront(expr);
				
				arithElems.removeAllElements();

				if (isSymb(token)) {
					symb = (Symb) token;
					// Left side: pulls tokens back off logicElems until a logic symbol or an
					// unmatched value 14. Value 15 is counted so that inner groups are skipped.
					if (symb.isCompOp()) {
						rightQ = 0;
						while (logicElems.size() > 0) {
							nextToken = vPopBack(logicElems);
							if (isSymb(nextToken)) {
								if (((Symb) nextToken).getVal() == 15)
									rightQ++;
								if (((Symb) nextToken).isLogicOp()
										|| (((Symb) nextToken).getVal() == 14 && rightQ == 0)) {
									vPushBack(logicElems, nextToken);
									break;
								}
								if (((Symb) nextToken).getVal() == 14)
									rightQ--;
							}
							vPushFront(arithElems, nextToken);
						}
						while (arithElems.size() > 1)
							calcExprNumImpl(arithElems);
						if (arithElems.size() > 0)
							vPushBack(logicElems, vPopFront(arithElems));
					}
				}
				vPushBack(logicElems, token);
				arithElems.removeAllElements();

				// Right side: takes tokens from expr until a logic symbol or a value 15 with no
				// partner on this side. That stop token is put back, and the taken tokens are
				// folded.
				if (isSymb(token) && ((Symb) token).isCompOp()) {
					leftQ = 0;
					while (expr.size() > 0) {
						nextToken = vPopFront(expr);
						if (isSymb(nextToken)) {
							nextSymb = (Symb) nextToken;
							opType = nextSymb.getVal();
							if (opType == 14)
								leftQ++;
							if (nextSymb.isLogicOp()
									|| (opType == 15 && leftQ == 0)) {
								vPushFront(expr, nextToken);
								break;
							}
							if (opType == 15)
								leftQ--;
						}
						vPushBack(arithElems, nextToken);
					}
					while (arithElems.size() > 1)
						calcExprNumImpl(arithElems);
					if (arithElems.size() > 0)
						vPushBack(logicElems, vPopFront(arithElems));
				}
			}

			while (logicElems.size() > 1)
				calcExprLgcImpl(logicElems);
			resultDt = vPopBack(logicElems);
			break;
		// With one name the last value is the Array itself.
		case 8:
			resultDt = vPopBack(expr);
			break;
		default:
			throw new Exception(STRS_ERR[ERR_ILLEGAL]);
		}

		return resultDt;
	}

	/**
	 * Tokens are checked in this order: quoted text becomes a Str without its quotes; a symbol
	 * becomes a Symb, and value 0 throws ERR_OPSYMB; a token starting with a digit becomes an Int;
	 * one ending in ')' becomes a callSub result; one ending in ']' becomes an array element; a
	 * word Bool.isBool accepts becomes a Bool; anything else is a variable, which must exist.
	 * Calls therefore run here, left to right.
	 */
	private Vector preCalc(Vector expr, Hashtable varList) throws Exception {
		Object ob;
		Object o;
		Vector tgt = new Vector();
		String s;
		while (expr.size() > 0) {
			ob = vPopFront(expr);
			s = (String) ob;
			if (s.charAt(0) == '"') {
				s = s.substring(1, s.length() - 1);
				o = new Str(s);
			} else if (isSymbol(s.charAt(0))) {
				o = new Symb(s);
				if(((Symb)o).getVal()==0){
					throw new Exception(s+STRS_ERR[ERR_OPSYMB]);
				}
			}
			else if(isNumeric(s.charAt(0))) {
				o = new Int(s);
			}
			else if (s.charAt(s.length() - 1) == ')') {

				o = callSub(s, varList);

			}
			else if (s.charAt(s.length() - 1) == ']') {
				o = _getArr(s, varList);
			} else if (Bool.isBool(s)) {
				o = new Bool(s);
			} else {
				o = _getVar(s, varList);
				if (o == null) {
					
					throw new Exception(s+STRS_ERR[ERR_NO_VAR]);
				}
			}
			vPushBack(tgt, o);
		}
		
		return tgt;
	}

	/**
	 * Drops every Symb, whatever its value, and joins the getString text of the other values into
	 * one Str.
	 */
	private void calcExprStrImpl(Vector expr) {
		StringBuffer sb = new StringBuffer();
		while (expr.size() > 0) {
			Object ts = vPopFront(expr);
			if (ts instanceof Symb)		
				continue;
			else
				sb.append(((DataType) ts).getString());
		}
		vPushFront(expr, new Str(sb.toString()));
	}

	/**
	 * Folds the front of the list one step at a time and recurses on the rest when the operator on
	 * the right binds tighter. Symb value 1 adds, 2 subtracts, 3 multiplies and 4 divides with
	 * Java int division, while 14 and 15 enclose a group. For 2+3*4, the * after 3 makes it fold
	 * 3*4 to 12 first and put + and 2 back, so the next pass gives 14. A zero divisor throws
	 * ArithmeticException.
	 */
	private void calcExprNumImpl(Vector expr) {
		if (expr.size() == 1)
			return;
		Object element1 = vPopFront(expr);

		if (element1 instanceof Symb) {

			// Folds the inside first, then drops the pair once a single value sits before value
			// 15; otherwise it restores the tokens and tries again.
			if (((Symb) element1).getVal() == 14) {

				// in order to remove nest
				// exmple x*(2+(a+b)), this can not be judged by '-*+/'
				calcExprNumImpl(expr);

				Object element2 = vPopFront(expr);
				Object element3 = vPopFront(expr);
				if (element3 instanceof Symb
						&& ((Symb) element3).getVal() == 15) { // ')'
					vPushFront(expr, element2);

				} else {
					vPushFront(expr, element3);
					vPushFront(expr, element2);
					vPushFront(expr, element1);
					calcExprNumImpl(expr);

				}
			} else if (((Symb) element1).getVal() == 1) {
				calcExprNumImpl(expr);
			} else if (((Symb) element1).getVal() == 2) {
				Object element2 = vPopFront(expr);
				if (element2 instanceof Int) {
					element2 = new Int(-((Int) element2).getVal());
					vPushFront(expr, element2);

				} else {
					vPushFront(expr, element2);
					calcExprNumImpl(expr);
					vPushFront(expr, element1);
					calcExprNumImpl(expr);
				}

			}

		} else if (element1 instanceof Int) {
			int left;
			int right;
			Symb element2 = (Symb) vPopFront(expr);
			Object element3 = vPopFront(expr);
			if (element2.getVal() == 3 || element2.getVal() == 4) {
				if (element3 instanceof Int) {
					left = ((Int) element1).getVal();
					right = ((Int) element3).getVal();
					Int val = new Int(element2.getVal() == 3 ? (left * right)
							: (left / right));
					vPushFront(expr, val);
				} else {
					vPushFront(expr, element3);
					calcExprNumImpl(expr);
					vPushFront(expr, element2);
					vPushFront(expr, element1);
					calcExprNumImpl(expr);
				}
			} else if (element2.getVal() == 1 || element2.getVal() == 2) {
				// + and - wait when the next operator is * or /, which gives those their
				// precedence. Otherwise the left pair is folded at once, so 10-3-2 gives 7 and
				// then 5.
				boolean calc = false;
				if (element3 instanceof Int) {
					if (expr.size() == 0)
						calc = true;
					else {
						Object element4 = vPopFront(expr);
						if (element4 != null) {
							if (!(((Symb) element4).getVal() == 3 || ((Symb) element4)
									.getVal() == 4))
								calc = true;
							vPushFront(expr, element4);
						}
					}
				}
				if (calc) {
					left = ((Int) element1).getVal();
					right = ((Int) element3).getVal();
					Int val = new Int(element2.getVal() == 1 ? (left + right)
							: (left - right));
					vPushFront(expr, val);
				} else {
					vPushFront(expr, element3);
					calcExprNumImpl(expr);
					vPushFront(expr, element2);
					vPushFront(expr, element1);
					calcExprNumImpl(expr);
				}
			} else if (element2.getVal() == 15) {// ')'
				if (element3 != null)
					vPushFront(expr, element3);
				vPushFront(expr, element2);
				vPushFront(expr, element1);

			}
		}
	}

	/**
	 * Same front-folding scheme for logic. Pairs of Ints become Bools by value 5 (>), 6 (<), 7
	 * (==), 8 (>=), 9 (<=) or 10 (!=). Value 11 negates, 12 joins two Bools with and, and 13 with
	 * or. An or waits when value 12 follows, so true|false&false folds false&false first and gives
	 * true.
	 */
	private void calcExprLgcImpl(Vector expr) {
		if (expr.size() == 1)
			return;
		Object element1 = vPopFront(expr);
		if (element1 instanceof Symb) {
			if (((Symb) element1).getVal() == 14) {

				// in order to remove nest
				// exmple x*(2+(a+b)), this can not be judged by '-*+/'
				calcExprLgcImpl(expr);

				Object element2 = vPopFront(expr);
				Object element3 = vPopFront(expr);
				if (element3 instanceof Symb
						&& ((Symb) element3).getVal() == 15) { // ')'
					vPushFront(expr, element2);

				} else {
					vPushFront(expr, element3);
					vPushFront(expr, element2);
					vPushFront(expr, element1);
					calcExprLgcImpl(expr);
				}
			} else if (((Symb) element1).getVal() == 11) {
				Object element2 = vPopFront(expr);
				if (element2 instanceof Bool) {
					element2 = new Bool(!((Bool) element2).getVal());
					vPushFront(expr, element2);

				} else {
					vPushFront(expr, element2);
					calcExprLgcImpl(expr);
					vPushFront(expr, element1);
					calcExprLgcImpl(expr);
				}

			}

		} else if (element1 instanceof Int) {
			int left = ((Int) element1).getVal();
			Object element2 = vPopFront(expr);
			Object element3 = vPopFront(expr);
			Symb operator = (Symb) element2;
			int right = ((Int) element3).getVal();
			boolean result = false;

			if (operator.getVal() == 5) {
				if (left > right)
					result = true;
				else
					result = false;
			} else if (operator.getVal() == 6) {
				if (left < right)
					result = true;
				else
					result = false;
			} else if (operator.getVal() == 8) {
				if (left >= right)
					result = true;
				else
					result = false;
			} else if (operator.getVal() == 9) {
				if (left <= right)
					result = true;
				else
					result = false;
			} else if (operator.getVal() == 10) {
				if (left != right)
					result = true;
				else
					result = false;
			} else if (operator.getVal() == 7) {
				if (left == right)
					result = true;
				else
					result = false;
			}

			vPushFront(expr, new Bool(result));

		} else if (element1 instanceof Bool) {
			Symb element2 = (Symb) vPopFront(expr);
			Object element3 = vPopFront(expr);

			if (element2.getVal() == 12) {
				if (element3 instanceof Bool) {
					boolean result;
					if (((Bool) element1).getVal() && ((Bool) element3).getVal())
						result = true;
					else
						result = false;

					vPushFront(expr, new Bool(result));
				} else {
					vPushFront(expr, element3);
					calcExprLgcImpl(expr);
					vPushFront(expr, element2);
					vPushFront(expr, element1);
					calcExprLgcImpl(expr);
				}
			} else if (element2.getVal() == 13) {
				boolean calc = false;
				if (element3 instanceof Bool) {
					if (expr.size() == 0)
						calc = true;
					else {
						Object element4 = vPopFront(expr);
						if (element4 instanceof Symb
								&& !(((Symb) element4).getVal() == 12))
							calc = true;
						vPushFront(expr, element4);
					}
				}
				if (calc) {
					boolean result;
					if (!((Bool) element1).getVal()
							&& !((Bool) element3).getVal())
						result = false;
					else
						result = true;
					vPushFront(expr, new Bool(result));
				} else {
					vPushFront(expr, element3);
					calcExprLgcImpl(expr);
					vPushFront(expr, element2);
					vPushFront(expr, element1);
					calcExprLgcImpl(expr);
				}

			} else if (element2.getVal() == 15) {// ')'
				if (element3 != null)
					vPushFront(expr, element3);
				vPushFront(expr, element2);
				vPushFront(expr, element1);

			}
		}
	}

	private Object callSub(String instruct, Hashtable varList) throws Exception {

		Object o;

		if (instruct == null) {
			o = _sub(null, 0);
		} else {

			String paraVal = instruct.substring(instruct.indexOf('(') + 1,
					instruct.lastIndexOf(')'));

			Vector paraStack = new Vector();

			if (paraVal.length() != 0) {
				Object token;
				Object v;
				Vector tokens = parseInstruct(paraVal);
				
				// Tokens are joined back into text up to each comma token; commas inside a call or
				// array token stay in that token.
				while (tokens.size() > 0) {
					StringBuffer exprStrBuf = new StringBuffer();
					while (tokens.size() > 0) {
						token = vPopFront(tokens);
						String tokenText=token.toString();
						if (tokenText.charAt(0)==',')
							break;
						exprStrBuf.append(tokenText);
					}
					String exprStr=exprStrBuf.toString();
					v = calcExpr(exprStr, varList);
					if (v == null) {
						throw new Exception(STRS_ERR[ERR_PARA_CALC] + exprStr);
					}
					vPushFront(paraStack, v);
				}
			}
			String subName = getFirstWord(instruct);
			if (!subName.startsWith(FUNC_FLAG)) {
				throw new Exception(STRS_ERR[ERR_NOSUB]);
			}
			o = call(paraStack, Integer.parseInt(subName.substring(1), 16));

		}
		return o;
	}
	

	/**
	 * Gives one value for each bracket pair, in order: a[i+1][2] yields i+1, then 2. '['
	 * characters are not collected, and each ']' evaluates and clears the collected text.
	 */
	private Vector parseArrayPos(String arrStr, Hashtable varList)
			throws Exception {
		Vector stack = new Vector();

		String s = arrStr.substring(arrStr.indexOf('['));

		Object o;
		char ch;

		int leftQ = 0;
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < s.length(); i++) {
			ch = s.charAt(i);
			if (ch == '[')
				leftQ++;
			else if (ch == ']') {
				leftQ--;
				o = calcExpr(sb.toString(), varList);
				if (o instanceof String)
					throw new Exception(STRS_ERR[ERR_TYPE_INVALID]);
				vPushBack(stack, o);
				sb.setLength(0);
			} else {
				sb.append(ch);
			}
		}
		return stack;
	}

	/**
	 * With nothing after the brackets, or a ':' next, builds a new Array from the indices and
	 * binds the name in varList, replacing any old value. Otherwise it stores the value of the
	 * text after the first '=' at those indices, but only when the name already holds an Array in
	 * varList.
	 */
	private void _setArr(String instruct, Hashtable varList) throws Exception {

		Vector stack = parseInstruct(instruct);
		String leftStr = (String) vPopFront(stack);
		String arrName = getFirstWord(leftStr);
		arrName = arrName.toLowerCase();
		Vector paraStack = parseArrayPos(leftStr, varList);
		int deepth = paraStack.size();
		int[] dimPara = new int[deepth];
		
		// Filled from the back so the order matches the brackets; an index that is not an Int
		// throws ClassCastException.
		for (int i = dimPara.length - 1; i >= 0; i--) {
			dimPara[i] = ((Int) vPopBack(paraStack)).getVal();
		}

		if (stack.size() == 0
				|| (stack.size() != 0 && ((String)vPopFront(stack)).charAt(0) == ':')) {
			Array arr = new Array(dimPara);
			varList.put(arrName, arr);
		} else {
			Object arr = varList.get(arrName);
			if (arr != null && arr instanceof Array) {
				String exprStr = instruct.substring(instruct.indexOf('=') + 1);
				((Array) arr).setValue(dimPara, calcExpr(exprStr, varList));
			}
		}
	}

	/**
	 * Looks only in varList and gives null when the name does not hold an Array there.
	 */
	private Object _getArr(String arrExpr, Hashtable varList) throws Exception {

		String arrName = getFirstWord(arrExpr);
		arrName = arrName.toLowerCase();

		Vector paraStack = parseArrayPos(arrExpr, varList);
		int deepth = paraStack.size();
		int[] dimPara = new int[deepth];
		for (int i = dimPara.length - 1; i >= 0; i--) {
			dimPara[i] = ((Int) vPopBack(paraStack)).getVal();
		}
		Object arr = varList.get(arrName);
		return (arr != null && arr instanceof Array) ? ((Array) arr)
				.getValue(dimPara) : null;

	}

	// //////////////////////////////////////////////////////////////////////////
	// library method impl lib method are called by index(a hex code)
	public static Hashtable	globalValueHT	= new Hashtable();

	/**
	 * A static table, so its values are shared by every Interpreter and survive across runs, since
	 * startProcess never clears them. Scripts reach it through x9(key, value).
	 */
	public static void setValue(String key, Int value) {
		
		globalValueHT.put(key, value);
	}

	/**
	 * An unset key reads as a new Int of 0.
	 */
	public static Int getValue(String key) {
		return globalValueHT.containsKey(key) ? (Int) globalValueHT.get(key) : new Int(
				0);
	}

	/**
	 * Flattens the table into key, value pairs, so 2 entries give 4 slots, in Hashtable order.
	 * Returns null when the table is empty.
	 */
	public static Object[] getAllValues() {
		if (globalValueHT.size() == 0)
			return null;
		System.out.println("globalValueHT.size() = " + globalValueHT.size());
		Object[] obs = new Object[globalValueHT.size() * 2];
		Enumeration em = globalValueHT.keys();
		String key;
		int count = 0;
		while (em.hasMoreElements()) {
			key = (String) em.nextElement();
			obs[count * 2] = key;
			obs[count * 2 + 1] = globalValueHT.get(key);
			count++;
		}
		System.out.println("count = " + count);
		return obs;
	}

	/**
	 * Each built-in takes its arguments with vPopBack, first argument first. Any other number goes
	 * to the processor with the same vector.
	 */
	public DataType call(Vector para, int methodID) throws Exception {
		DataType type;

		switch (methodID) {
		case 0x0:
			type = print(para);
			break;
		case 0x1:
			type = println(para);
			break;
		case 0x2:
			type = min(para);
			break;
		case 0x3:
			type = max(para);
			break;
		case 0x4:
			type = asize(para);
			break;
		case 0x5:
			type = abs(para);
			break;
		case 0x6:
			type = random(para);
			break;
		case 0x7:
			type = mod(para);
			break;
		case 0x8:
			type = ssize(para);
			break;
		case 0x9:
			// The key must be a Str and the value an Int. The result is null, so assigning it
			// leaves a variable unchanged.
			setValue(vPopStringBack(para), (Int) vPopBack(para));
			type = null;
			break;
		case 0xa:
			type = getValue(vPopStringBack(para));
			break;
		default:
			type = scriptProcessor.call(para, methodID);
			break;
		}
		return type;
	}

	private DataType print(Vector para) {
		String s = ((DataType) vPopBack(para)).getString();
		System.out.print(s);
		return null;
	}

	/**
	 * With no argument it prints an empty line.
	 */
	private DataType println(Vector para) {
		String s;
		DataType dt = (DataType) vPopBack(para);
		if (dt == null)
			s = null;
		else
			
		s=dt.getString();
		if (s == null)
			System.out.println();
		else
			System.out.println(s);
		return null;
	}

	/**
	 * A missing argument counts as 0 through vPopIntBack.
	 */
	private Int min(Vector para) {
		int y;
		int x = vPopIntBack(para);
		y = vPopIntBack(para);
		if (x > y)
			x = y;
		return new Int(x);
	}

	private Int max(Vector para) {
		int y;
		int x = vPopIntBack(para);
		y = vPopIntBack(para);
		if (x <= y)
			x = y;
		return new Int(x);
	}

	private Int asize(Vector para) {
		Array arr = (Array) vPopBack(para);
		return new Int(arr.getLength());
	}

	private Int abs(Vector para) {
		int x = vPopIntBack(para);
		return new Int(Math.abs(x));
	}

	/**
	 * Java evaluates the arguments left to right, so Tool.getNextRnd receives the first script
	 * argument first.
	 */
	public static DataType random(Vector para) {
		return new Int(Tool.getNextRnd(vPopIntBack(para), vPopIntBack(para)));
		
	}

	/**
	 * Follows Java's sign rule, so x7(-7, 3) gives -1; a zero second argument throws
	 * ArithmeticException and ends the run.
	 */
	private Int mod(Vector para) {
		int x = vPopIntBack(para);
		int y = vPopIntBack(para);
		return new Int(x % y);
	}

	/**
	 * Counts the characters of the first argument's toString() result.
	 */
	private Int ssize(Vector para) {
		String s = vPopBack(para).toString();
		return new Int(s.length());
	}

}
