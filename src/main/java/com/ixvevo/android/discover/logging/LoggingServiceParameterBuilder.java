/*
 * Collects the fields of one client event through chained setters and then hands them to
 * LoggingService in a single call. send() uses the detailed overload, and unset fields pass as
 * null and are dropped from the property string. send(String) uses the short overload with the
 * given text as the ready-made payload.
 */
package com.ixvevo.android.discover.logging;

public class LoggingServiceParameterBuilder
{
    private LoggingService _service;
    private String _issueId;
    private LoggingService.ClientEvent _event;
    /**
     * Defaults to "" rather than null, so an unset code still shows up as "externalErrorCode=" in
     * the property string.
     */
    private String _externalErrorCode = "";
    private String _integratorId = null;
    private String _articleId = null;
    private String _responseSizeExpected = null;
    private String _responseSizeActual = null;
    private LoggingService.ClientEventErrorType _errorType;
    private LoggingService.ClientEventUnderlyingReason _reason;
    private LoggingService.ClientEventPayload _payload;
    
    public LoggingServiceParameterBuilder(LoggingService service)
    {
        _service = service;
    }
    
    public LoggingServiceParameterBuilder setIssueId(String issueId)
    {
        this._issueId = issueId;
        
        return this;
    }
    
    public LoggingServiceParameterBuilder setClientEvent(LoggingService.ClientEvent event)
    {
        this._event = event;
        
        return this;
    }
    
    public LoggingServiceParameterBuilder setExternalErrorCode(String externalErrorCode)
    {
        this._externalErrorCode = externalErrorCode;
        
        return this;
    }
    
    public LoggingServiceParameterBuilder setClientEventErrorType(LoggingService.ClientEventErrorType clientEventErrorType)
    {
        this._errorType = clientEventErrorType;
        
        return this;
    }
    
    public LoggingServiceParameterBuilder setArticleId(String articleId)
    {
        this._articleId = articleId;
        
        return this;
    }
    
    public LoggingServiceParameterBuilder setClientEventUnderlyingReason(LoggingService.ClientEventUnderlyingReason underlyingReason)
    {
        this._reason = underlyingReason;
        
        return this;
    }

    public LoggingServiceParameterBuilder setPayload(LoggingService.ClientEventPayload payload)
    {
        this._payload = payload;
        
        return this;
    }
    
    /**
     * Can be called more than once; each call queues a separate background request with the
     * current field values.
     */
    public void send()
    {
        _service.logClientEvent(_issueId, _event, _externalErrorCode, _errorType, _integratorId, _articleId, _responseSizeExpected, _responseSizeActual, _reason, _payload);
    }
    
    /**
     * The argument becomes the "data" parameter as given; the reason, payload and detail fields
     * are not sent on this path.
     */
    public void send(String event)
    {
        _service.logClientEvent(_issueId, _event, _externalErrorCode, _errorType, event);
    }
}
