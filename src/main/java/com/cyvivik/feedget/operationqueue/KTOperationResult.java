/*
 * Pairs an operation with the payload its handler message carries.
 */
package com.cyvivik.feedget.operationqueue;

public class KTOperationResult
{
	KTOperationResult(KTOperation ope, Object res)
	{
		operation = ope;
		result = res;
	};

	final KTOperation operation;
	final Object result;
}
