/*
 * Hands out database connections from the Spring bean "jdbcTemplate4Tenant".
 */
package net.garvolor.service;

import java.sql.Connection;

import net.garvolor.y9.Y9Context;
import net.sylaria.common.I_DataBaseConnector;

import org.springframework.jdbc.core.JdbcTemplate;

public class EformDataBase implements I_DataBaseConnector {

	/**
	 * Looked up once when the class loads, so the bean must already exist in Y9Context by then.
	 */
	public static JdbcTemplate jdbcTemplate = (JdbcTemplate) Y9Context.getBean("jdbcTemplate4Tenant");

	/**
	 * Description: 用于返回租户库连接
	 * 
	 * @return Connection
	 * @throws Exception
	 */
	@Override
	public Connection getConnection() throws Exception {
		return jdbcTemplate.getDataSource().getConnection();
	}
}
