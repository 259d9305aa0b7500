local command = ...
if command:getInput() == "knock" then
    command:sendMessage("Nobody answers in " .. command:getSource():getLocation():getName())
    return true
end
return false
