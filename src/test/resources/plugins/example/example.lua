-- Runs once after all drafts have loaded: counts the starts of the game in the storage that
-- all cities share.
function script:init()
	local storage = TheoTown.getFileStorage()
	storage.exampleStarts = (storage.exampleStarts or 0) + 1
end
