package com.zenvitec.cm;

/**
 * アプリケーションが共通処理に提供するUI
 */
public interface ICmUIProvider {
}
