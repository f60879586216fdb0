/*
 * Declares an empty interface, which RepositoryUserData receives as its api.
 */
package com.brivario.APIs

interface ApiUserData
