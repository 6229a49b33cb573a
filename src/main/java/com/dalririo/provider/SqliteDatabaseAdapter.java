package com.dalririo.provider;

// Only the type of DalririoProvider's mDBAdapter field, which nothing uses.
public class SqliteDatabaseAdapter {
}
